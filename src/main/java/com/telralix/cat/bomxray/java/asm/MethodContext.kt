/*
 * Holds one method node together with its declaring type, its parameter types and its return type,
 * as built by MethodContextFactory.
 */
package com.telralix.cat.bomxray.java.asm

import com.telralix.cat.bomxray.skeleton.type.Type
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.MethodNode

class MethodContext(
  val declaringClass: Type,
  val method: MethodNode,
  val parameters: List<Type>,
  val returns: Type) {

  val name: String = method.name
  val isStatic: Boolean = AccessFlag.STATIC.`is`(method.access)

  /**
   * InsnList indices also count label, line-number and frame nodes.
   */
  fun getInstruction(index: Int): AbstractInsnNode {
    return method.instructions.get(index)
  }

  override fun toString(): String {
    return "${declaringClass.name}.${method.name}${method.desc}"
  }
}
