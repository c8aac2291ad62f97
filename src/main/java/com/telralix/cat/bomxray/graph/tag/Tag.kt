/*
 * Because only the name counts for equality, a set or map keyed by tags holds at most one tag per
 * name. toString prints name=value.
 */
package com.telralix.cat.bomxray.graph.tag

/**
 * A named mark with an optional value. Tags compare by name only, so a tag made without a value
 * finds the valued tag of the same name on an entity.
 */
class Tag(val name: String, val value: String? = null) {
    override fun equals(other: Any?): Boolean = other is Tag && other.name == name

    override fun hashCode(): Int = name.hashCode()

    override fun toString(): String = if (value == null) name else "$name=$value"
}
