/*
 * Models a mutable annotation that is created empty and filled in afterwards.
 */
package com.telralix.cat.bomxray.skeleton

/**
 * An annotation: its type and its element values (literals, enum values, types, nested annotations and lists of
 * these). Filled after construction; compares by value.
 */
class SkeletonAnnotation {
    /**
     * Must be set before equals, hashCode or toString runs, because reading a lateinit property
     * before it is set throws.
     */
    lateinit var name: ClassName

    var values: Map<String, Any?> = emptyMap()

    override fun equals(other: Any?): Boolean =
        other is SkeletonAnnotation && other.name == name && other.values == values

    override fun hashCode(): Int = 31 * name.hashCode() + values.hashCode()

    override fun toString(): String = "@$name$values"
}
