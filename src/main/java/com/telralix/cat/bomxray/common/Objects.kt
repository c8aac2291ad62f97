package com.telralix.cat.bomxray.common

/**
 * Object helpers.
 */
object Objects {

    /** A short identity of [value], `SimpleName@hash`, instead of its full `toString`. */
    fun identityOf(value: Any?): String =
        if (value == null) "null" else value.javaClass.simpleName + "@" + Integer.toHexString(System.identityHashCode(value))
}
