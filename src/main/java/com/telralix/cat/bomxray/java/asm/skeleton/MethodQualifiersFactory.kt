/*
 * Declares the conversion from a method access word to Qualifiers, with the owning class's
 * ClassKind passed alongside.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.ClassKind
import com.telralix.cat.bomxray.skeleton.Qualifiers

/**
 * Maps a method access bitmask to its named Qualifiers set; the class kind marks default methods.
 */
interface MethodQualifiersFactory {
    fun create(classKind: ClassKind, access: Int): Qualifiers
}
