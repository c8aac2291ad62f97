/*
 * Declares the single conversion from a descriptor or internal name to a ClassName; ClassName.of
 * must give the same result.
 */
package com.telralix.cat.bomxray.skeleton

/**
 * Makes a [ClassName] from a type descriptor ("Ljava/lang/String;", "[I") or an internal name ("java/lang/String").
 */
interface ClassNameFactory {
    fun create(descriptorOrInternalName: String): ClassName
}
