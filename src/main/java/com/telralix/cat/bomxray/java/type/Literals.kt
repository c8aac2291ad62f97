/*
 * Wraps constant values in one data class per primitive kind plus String, so literals compare by
 * both kind and value: IntLiteral(3) and LongLiteral(3) differ, while two IntLiteral(3) are equal.
 */
package com.telralix.cat.bomxray.java.type

// Constant values: of annotation elements, and of the constants of a method body.

/** A constant value. Literals with equal values are equal. */
interface Literal {
    val value: Any
}

data class BooleanLiteral(override val value: Boolean) : Literal

data class ByteLiteral(override val value: Byte) : Literal

data class CharLiteral(override val value: Char) : Literal

data class ShortLiteral(override val value: Short) : Literal

data class IntLiteral(override val value: Int) : Literal

data class LongLiteral(override val value: Long) : Literal

data class FloatLiteral(override val value: Float) : Literal

data class DoubleLiteral(override val value: Double) : Literal

data class StringLiteral(override val value: String) : Literal
