/*
 * Carries three spellings of a class name plus its package, so callers need not convert between
 * them; it prints as the binary name.
 */
package com.telralix.cat.bomxray.skeleton

/**
 * Name of a class: [name] is the binary name ("java.lang.String"), [internalName] the slashed form, [descriptor] the
 * type descriptor and [namespace] the package, null for the default package.
 */
data class ClassName(
    val name: String,
    val internalName: String,
    val descriptor: String,
    val namespace: String?
) {
    override fun toString(): String = name

    /**
     * Left empty so extensions such as ClassName.of can attach to the type.
     */
    companion object
}
