/*
 * Picks the concrete methods of a class by name. A non-null includes set takes precedence and
 * excludes is then ignored; otherwise excludes removes the listed names. Abstract and native
 * methods are always dropped, and every iteration reruns the selection.
 */
package com.telralix.cat.bomxray.java.asm

import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.MethodNode

class MethodNodeSelector(var classNode: ClassNode) : Iterable<MethodNode> {
  var includes: Set<String>? = null
  var excludes: Set<String>? = null

  fun select(): List<MethodNode> {
    return classNode.methods
      .filter {
        if (includes != null) {
          includes!!.contains(it.name)
        }
        else if (excludes != null) {
          !excludes!!.contains(it.name)
        }
        else {
          true
        }
      }
      .filter { !AccessFlag.ABSTRACT.`is`(it.access) && !AccessFlag.NATIVE.`is`(it.access) }
  }

  override fun iterator(): Iterator<MethodNode> = select().iterator()
}
