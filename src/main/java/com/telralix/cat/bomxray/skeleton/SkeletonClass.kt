/*
 * Declares the one thing every inspected class exposes to language-neutral code: its name.
 */
package com.telralix.cat.bomxray.skeleton

/**
 * The language-neutral view of an inspected class.
 */
interface SkeletonClass {
    val name: ClassName
}
