/*
 * Models an array type in normalized form so nested and flat constructions compare, hash and print
 * alike.
 */
package com.telralix.cat.bomxray.java.type

/**
 * An array type, held as its innermost element type and its dimensions. An array element type is unfolded, so
 * JavaArrayType(int[], 2) equals JavaArrayType(int, 3).
 */
class JavaArrayType(elementType: JavaType, dimensions: Int) : JavaType() {
    /**
     * Both initializers read the constructor parameter, not the property: for JavaArrayType(int[],
     * 2), elementType becomes int and dimensions becomes 1 + 2 = 3.
     */
    val elementType: JavaType = if (elementType is JavaArrayType) elementType.elementType else elementType

    val dimensions: Int = if (elementType is JavaArrayType) elementType.dimensions + dimensions else dimensions

    /**
     * name and descriptor read the unfolded properties through this., so they must stay declared
     * below them.
     */
    override val name: String = this.elementType.name + "[]".repeat(this.dimensions)

    override val descriptor: String = "[".repeat(this.dimensions) + this.elementType.descriptor

    /** The type one dimension down: the element type for a one-dimensional array. */
    val reducedType: JavaType
        get() = if (dimensions == 1) elementType else JavaArrayType(elementType, dimensions - 1)

    override fun equals(other: Any?): Boolean =
        other is JavaArrayType && other.elementType == elementType && other.dimensions == dimensions

    override fun hashCode(): Int = 31 * elementType.hashCode() + dimensions
}
