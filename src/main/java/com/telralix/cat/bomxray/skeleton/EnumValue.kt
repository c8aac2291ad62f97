/*
 * Names an enum constant by its type and constant name, and prints as Type.NAME.
 */
package com.telralix.cat.bomxray.skeleton

/**
 * An enum constant used as an annotation value.
 */
data class EnumValue(val type: ClassName, val name: String) {
    override fun toString(): String = "$type.$name"
}
