/*
 * Declares the conversion from a class access word to Qualifiers that class factories implement.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.Qualifiers

/**
 * Maps a class access bitmask to its named Qualifiers set.
 */
interface ClassQualifiersFactory {
    fun create(access: Int): Qualifiers
}
