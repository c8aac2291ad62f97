/*
 * Defines the Java type hierarchy and its void, primitive and null singletons, each pairing a
 * source-form name with a JVM descriptor. Because these are objects, the compatibility resolver
 * can compare them with ==, and sets or maps keyed on them hold one entry per kind.
 */
package com.telralix.cat.bomxray.java.type

import com.telralix.cat.bomxray.skeleton.type.Type

/**
 * A Java type. [name] is the Java source form ("int", "java.lang.String", "int[]"), [descriptor] the JVM form.
 */
abstract class JavaType : Type {
    /**
     * Every subclass supplies its JVM form, and MethodDescriptor.descriptor concatenates these for
     * the parameters and the return type.
     */
    abstract val descriptor: String

    /**
     * Prints the source form, so a boolean slot prints as "boolean", not "Z"; JavaMethodType
     * overrides this to print its descriptor.
     */
    override fun toString(): String = name
}

/** Type of an expression without value, and of a slot without one. */
object JavaVoidType : JavaType() {
    override val name = "void"
    override val descriptor = "V"
}

object JavaBooleanType : JavaType() {
    override val name = "boolean"
    override val descriptor = "Z"
}

object JavaByteType : JavaType() {
    override val name = "byte"
    override val descriptor = "B"
}

object JavaCharType : JavaType() {
    override val name = "char"
    override val descriptor = "C"
}

object JavaShortType : JavaType() {
    override val name = "short"
    override val descriptor = "S"
}

object JavaIntType : JavaType() {
    override val name = "int"
    override val descriptor = "I"
}

object JavaLongType : JavaType() {
    override val name = "long"
    override val descriptor = "J"
}

object JavaFloatType : JavaType() {
    override val name = "float"
    override val descriptor = "F"
}

object JavaDoubleType : JavaType() {
    override val name = "double"
    override val descriptor = "D"
}

/** Type of the null constant. The descriptor follows ASM's verifier, which names it the object type "null". */
object JavaNullType : JavaType() {
    override val name = "null"
    override val descriptor = "Lnull;"
}
