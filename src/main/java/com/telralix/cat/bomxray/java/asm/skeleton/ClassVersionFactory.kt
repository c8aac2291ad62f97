/*
 * Contract for turning a raw integer version number into ClassVersion.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.ClassVersion

interface ClassVersionFactory {
    fun create(version: Int): ClassVersion
}
