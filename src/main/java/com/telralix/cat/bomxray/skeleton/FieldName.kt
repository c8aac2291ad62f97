package com.telralix.cat.bomxray.skeleton

import com.telralix.cat.bomxray.jackson.JacksonSerializable

data class FieldName(val name: String) : JacksonSerializable {
    override fun toString(): String = name
}
