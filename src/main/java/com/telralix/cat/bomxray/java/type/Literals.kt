package com.telralix.cat.bomxray.java.type

import com.telralix.cat.bomxray.jackson.JacksonSerializable

// Constant values of annotation elements.

data class BooleanLiteral(val value: Boolean) : JacksonSerializable

data class ByteLiteral(val value: Byte) : JacksonSerializable

data class CharLiteral(val value: Char) : JacksonSerializable

data class ShortLiteral(val value: Short) : JacksonSerializable

data class IntLiteral(val value: Int) : JacksonSerializable

data class LongLiteral(val value: Long) : JacksonSerializable

data class FloatLiteral(val value: Float) : JacksonSerializable

data class DoubleLiteral(val value: Double) : JacksonSerializable

data class StringLiteral(val value: String) : JacksonSerializable
