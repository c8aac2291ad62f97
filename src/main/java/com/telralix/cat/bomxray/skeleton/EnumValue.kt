package com.telralix.cat.bomxray.skeleton

import com.telralix.cat.bomxray.jackson.JacksonSerializable

/**
 * An enum constant used as an annotation value.
 */
data class EnumValue(val type: ClassName, val name: String) : JacksonSerializable {
    override fun toString(): String = "$type.$name"
}
