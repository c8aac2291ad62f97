/*
 * Declares how a MethodBody is produced from an ASM MethodNode, given the SkeletonClass that owns
 * the method.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.MethodBody
import com.telralix.cat.bomxray.skeleton.SkeletonClass
import org.objectweb.asm.tree.MethodNode

/**
 * Builds the body of a method of a class.
 */
interface MethodBodyFactory {
    fun create(klass: SkeletonClass, method: MethodNode): MethodBody
}
