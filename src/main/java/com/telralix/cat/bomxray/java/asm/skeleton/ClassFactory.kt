/*
 * Declares a contract that turns an ASM tree ClassNode into a JavaClass.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.java.skeleton.JavaClass
import org.objectweb.asm.tree.ClassNode

interface ClassFactory {

    fun create(source: ClassNode): JavaClass
}
