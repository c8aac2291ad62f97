/*
 * Overloaded contract that produces a JavaType from an ASM Type, a ClassName, or an ASM
 * LdcInsnNode constant-load instruction.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.java.type.JavaType
import com.telralix.cat.bomxray.skeleton.ClassName
import org.objectweb.asm.Type
import org.objectweb.asm.tree.LdcInsnNode

interface JavaTypeFactory {
    fun create(source: Type): JavaType

    fun create(source: ClassName): JavaType

    fun create(instruction: LdcInsnNode): JavaType
}
