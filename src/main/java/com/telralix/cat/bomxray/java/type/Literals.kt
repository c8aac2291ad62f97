package com.telralix.cat.bomxray.java.type

// Constant values of annotation elements.

data class BooleanLiteral(val value: Boolean)

data class ByteLiteral(val value: Byte)

data class CharLiteral(val value: Char)

data class ShortLiteral(val value: Short)

data class IntLiteral(val value: Int)

data class LongLiteral(val value: Long)

data class FloatLiteral(val value: Float)

data class DoubleLiteral(val value: Double)

data class StringLiteral(val value: String)
