/*
 * Wraps a field name as a value type that prints as the bare name.
 */
package com.telralix.cat.bomxray.skeleton

data class FieldName(val name: String) {
    override fun toString(): String = name
}
