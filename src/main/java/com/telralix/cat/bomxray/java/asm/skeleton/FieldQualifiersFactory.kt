/*
 * Contract for mapping an integer access value to field Qualifiers.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.Qualifiers

interface FieldQualifiersFactory {
    fun create(access: Int): Qualifiers
}
