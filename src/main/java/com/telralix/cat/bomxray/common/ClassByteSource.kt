/*
 * Finds a class's own class file next to it and exposes it as a lazy Guava byte source.
 */
package com.telralix.cat.bomxray.common

import com.google.common.io.ByteSource
import com.google.common.io.Resources

/**
 * The bytes of a class's own `.class` file, read through its class loader.
 */
object ClassByteSource {

    /** The class file name, e.g. `Outer$Inner.class`. */
    fun fileNameOf(klass: Class<*>): String = klass.name.substringAfterLast('.') + ".class"

    fun create(klass: Class<*>): ByteSource {
        // The name is relative, so getResource resolves it in the class's package; a missing file
        // fails here, not on read.
        val resource = klass.getResource(fileNameOf(klass))
            ?: throw IllegalArgumentException("No class file found for ${klass.name}")
        return Resources.asByteSource(resource)
    }
}
