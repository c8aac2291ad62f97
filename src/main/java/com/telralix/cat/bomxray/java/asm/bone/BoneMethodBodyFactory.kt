/*
 * Builds a method body in two steps: it turns the method node into Instructions for its class,
 * then hands the class, the method and those instructions to the bone graph factory, which
 * produces the MethodBody.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.java.asm.instruction.Instructions
import com.telralix.cat.bomxray.java.asm.instruction.InstructionsFactory
import com.telralix.cat.bomxray.java.asm.skeleton.MethodBodyFactory
import com.telralix.cat.bomxray.skeleton.MethodBody
import com.telralix.cat.bomxray.skeleton.SkeletonClass
import org.objectweb.asm.tree.MethodNode
import org.springframework.stereotype.Component

@Component
class BoneMethodBodyFactory(
    private val instructionsFactory: InstructionsFactory,
    private val boneGraphFactory: BoneGraphFactory
): MethodBodyFactory{

  override fun create(klass: SkeletonClass, method: MethodNode): MethodBody{

    val instructions: Instructions = instructionsFactory.create(klass,method)

    return boneGraphFactory.create(klass,method,instructions)
  }
}
