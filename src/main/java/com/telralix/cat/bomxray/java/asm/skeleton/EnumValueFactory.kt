/*
 * Contract for building an EnumValue from a string array; every implementation is also
 * JacksonSerializable.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.jackson.JacksonSerializable
import com.telralix.cat.bomxray.skeleton.EnumValue

interface EnumValueFactory : JacksonSerializable {
    fun create(value: Array<String>): EnumValue
}
