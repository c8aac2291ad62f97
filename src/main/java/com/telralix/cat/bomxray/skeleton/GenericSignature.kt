package com.telralix.cat.bomxray.skeleton

import com.telralix.cat.bomxray.jackson.JacksonSerializable

/**
 * A generic signature as written in the class file, not parsed.
 */
data class GenericSignature(val signature: String) : JacksonSerializable {
    override fun toString(): String = signature
}
