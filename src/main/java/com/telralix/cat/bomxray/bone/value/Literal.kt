package com.telralix.cat.bomxray.bone.value

import com.telralix.cat.bomxray.java.type.JavaType
import com.telralix.cat.bomxray.skeleton.MemberHandle

/** The value of a [ConstantValue]. Literals with equal values are equal. */
sealed interface Literal {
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

/** A class or method type, as loaded by LDC. */
data class TypeLiteral(override val value: JavaType) : Literal

/** A field or method handle, as loaded by LDC. */
data class MemberHandleLiteral(override val value: MemberHandle<*, *>) : Literal
