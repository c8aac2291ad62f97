/*
 * Gathers every literal a constant can hold under one package: the Java literal classes are
 * aliased here unchanged, so any value from java.type already counts as one of them, and two data
 * classes add the types and handles LDC loads. Being data classes, two TypeLiterals of equal types
 * are equal, unlike the identity-compared value nodes that hold them.
 */
package com.telralix.cat.bomxray.bone.value

import com.telralix.cat.bomxray.java.type.JavaType
import com.telralix.cat.bomxray.java.type.Literal
import com.telralix.cat.bomxray.skeleton.MemberHandle

// The values of a [ConstantValue]: the Java literals, and the types and handles LDC loads.

typealias BooleanLiteral = com.telralix.cat.bomxray.java.type.BooleanLiteral

typealias ByteLiteral = com.telralix.cat.bomxray.java.type.ByteLiteral

typealias CharLiteral = com.telralix.cat.bomxray.java.type.CharLiteral

typealias ShortLiteral = com.telralix.cat.bomxray.java.type.ShortLiteral

typealias IntLiteral = com.telralix.cat.bomxray.java.type.IntLiteral

typealias LongLiteral = com.telralix.cat.bomxray.java.type.LongLiteral

typealias FloatLiteral = com.telralix.cat.bomxray.java.type.FloatLiteral

typealias DoubleLiteral = com.telralix.cat.bomxray.java.type.DoubleLiteral

typealias StringLiteral = com.telralix.cat.bomxray.java.type.StringLiteral

/** A class or method type, as loaded by LDC. */
data class TypeLiteral(override val value: JavaType) : Literal

/** A field or method handle, as loaded by LDC. */
data class MemberHandleLiteral(override val value: MemberHandle<*, *>) : Literal
