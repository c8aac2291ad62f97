package com.telralix.cat.bomxray.java.asm

import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

// Rewrites IINC as load, push constant, add/subtract, store.
class IincExpander(visitor: MethodVisitor) : MethodVisitor(Opcodes.ASM9, visitor) {
  /**
   * Example: increment -3 becomes ILOAD, ICONST_3, ISUB, ISTORE on the same slot.
   */
  override fun visitIincInsn(varIndex: Int, increment: Int) {
    super.visitVarInsn(Opcodes.ILOAD, varIndex)
    val n = Math.abs(increment)
    if (n in 1..5) {
      // ICONST_1..ICONST_5 are consecutive opcodes, so ICONST_0 + n selects the constant n.
      super.visitInsn(Opcodes.ICONST_0 + n)
    }
    else if (n <= Byte.MAX_VALUE) {
      super.visitIntInsn(Opcodes.BIPUSH, n)
    }
    else if (n <= Short.MAX_VALUE) {
      super.visitIntInsn(Opcodes.SIPUSH, n)
    }
    else {
      // A wide IINC of -32768 has a magnitude no push of a short holds.
      super.visitLdcInsn(n)
    }
    if (increment > 0) {
      super.visitInsn(Opcodes.IADD)
    }
    else {
      super.visitInsn(Opcodes.ISUB)
    }
    super.visitVarInsn(Opcodes.ISTORE, varIndex)
  }
}
