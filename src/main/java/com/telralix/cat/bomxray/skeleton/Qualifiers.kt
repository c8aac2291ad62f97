/*
 * Holds a set of keyword strings whose insertion order is kept for printing but ignored by
 * equality, so of("public","final") equals of("final","public"); duplicates collapse.
 */
package com.telralix.cat.bomxray.skeleton

/**
 * Lower-case keywords such as "public", "static" or "default", in the order given. Compares by value.
 */
class Qualifiers private constructor(val values: Set<String>) {
    fun hasAny(vararg qualifiers: String): Boolean = qualifiers.any { it in values }

    override fun equals(other: Any?): Boolean = other is Qualifiers && other.values == values

    override fun hashCode(): Int = values.hashCode()

    override fun toString(): String = values.joinToString(" ")

    companion object {
        private val EMPTY = Qualifiers(emptySet())

        fun empty(): Qualifiers = EMPTY

        fun of(vararg qualifiers: String): Qualifiers = of(qualifiers.asList())

        // An empty input always returns the shared EMPTY instance; any other input is copied, so
        // later changes to the caller's collection do not show.
        fun of(qualifiers: Collection<String>): Qualifiers =
            if (qualifiers.isEmpty()) EMPTY else Qualifiers(LinkedHashSet(qualifiers))
    }
}
