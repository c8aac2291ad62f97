/*
 * Keeps the raw generic signature string and prints it unchanged.
 */
package com.telralix.cat.bomxray.skeleton

/**
 * A generic signature as written in the class file, not parsed.
 */
data class GenericSignature(val signature: String) {
    override fun toString(): String = signature
}
