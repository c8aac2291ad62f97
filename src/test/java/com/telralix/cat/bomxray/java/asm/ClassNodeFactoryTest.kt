/*
 * Checks that ClassNodeFactory reads a class into an ASM ClassNode and rewrites its bytecode on
 * the way. Every IINC becomes a load, a pushed constant, an add or subtract and a store, and
 * JSR/RET subroutines are inlined with the maxima recomputed. Instructions are compared as text
 * built by code and text, and the class dump at an enabled log level is captured from standard
 * error by stderrOf.
 */
package com.telralix.cat.bomxray.java.asm

import com.google.common.io.ByteSource
import com.telralix.cat.bomxray.common.log.Level
import com.telralix.cat.bomxray.fixtures.SkelIinc
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Label
import org.objectweb.asm.Opcodes
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.IincInsnNode
import org.objectweb.asm.tree.IntInsnNode
import org.objectweb.asm.tree.LdcInsnNode
import org.objectweb.asm.tree.MethodNode
import org.objectweb.asm.tree.VarInsnNode
import org.objectweb.asm.util.Printer
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class ClassNodeFactoryTest {
    @Test
    fun `each IINC becomes load, constant, add or subtract, store`() {
        val classNode = ClassNodeFactory().create(SkelIinc::class)

        // i++ of the loop counter in slot 2
        val loop = code(method(classNode, "loop"))
        assertTrue("ILOAD 2, ICONST_1, IADD, ISTORE 2" in loop, loop)
        // A negative increment becomes ISUB of its magnitude, and the constant takes the smallest
        // push that holds it: 3 fits ICONST_3, 100 fits a byte for BIPUSH, 300 needs SIPUSH, and
        // 32768, one past the short range, needs LDC.
        assertEquals(
            "ILOAD 0, ICONST_3, ISUB, ISTORE 0, " +
                "ILOAD 0, BIPUSH 100, ISUB, ISTORE 0, " +
                "ILOAD 0, SIPUSH 300, IADD, ISTORE 0, " +
                "ILOAD 0, LDC 32768, ISUB, ISTORE 0, " +
                "ILOAD 0, IRETURN",
            code(method(classNode, "steps"))
        )
        // No IINC may survive in any method, not only in the two checked above.
        assertTrue(classNode.methods.none { m -> m.instructions.any { it is IincInsnNode } })
    }

    @Test
    fun `JSR and RET of a 1_4 class are inlined and the maxima recomputed`() {
        // Flags 0 make ASM compute neither maxima nor frames, so the written bytes keep the zeros
        // given below.
        val writer = ClassWriter(0)
        writer.visit(Opcodes.V1_4, Opcodes.ACC_PUBLIC, "SkelJsr", null, "java/lang/Object", null)
        writer.visitMethod(Opcodes.ACC_STATIC, "m", "()V", null, null).apply {
            val subroutine = Label()
            visitCode()
            visitJumpInsn(Opcodes.JSR, subroutine)
            visitInsn(Opcodes.RETURN)
            visitLabel(subroutine)
            visitVarInsn(Opcodes.ASTORE, 0)
            visitVarInsn(Opcodes.RET, 0)
            // wrong on purpose: the factory must recompute them
            visitMaxs(0, 0)
            visitEnd()
        }
        writer.visitEnd()

        val method = method(ClassNodeFactory().create("SkelJsr.class", ByteSource.wrap(writer.toByteArray())), "m")

        assertTrue(method.instructions.none { it.opcode == Opcodes.JSR || it.opcode == Opcodes.RET }, code(method))
        // ASTORE 0 remains after inlining and needs one value on the stack and slot 0, so both
        // recomputed maxima are 1.
        assertEquals(1, method.maxStack)
        assertEquals(1, method.maxLocals)
    }

    @Test
    fun `an enabled level dumps the class with labels L0, L1 in order`() {
        val info = stderrOf { ClassNodeFactory(level = Level.INFO).create(SkelIinc::class) }
        assertTrue("SkelIinc.class:" in info, info)
        val loop = info.substringAfter("loop(I)I").substringBefore("steps(I)I")
        // A label line holds nothing but indentation and the label name, so operands that mention
        // labels are not matched.
        val labels = Regex("(?m)^\\s+(L\\d+)$").findAll(loop).map { it.groupValues[1] }.toList()
        assertTrue(labels.size > 2, loop)
        // Labels must be numbered from L0 in the order they appear, for example L0, L1, L2 and
        // never L0, L2, L1.
        assertEquals(labels.indices.map { "L$it" }, labels)

        // slf4j-simple logs INFO and above by default
        assertEquals("", stderrOf { ClassNodeFactory(level = Level.TRACE).create(SkelIinc::class) })
    }

    private fun method(classNode: ClassNode, name: String): MethodNode = classNode.methods.single { it.name == name }

    /** The method's instructions as text, without labels, line numbers and frames. */
    private fun code(method: MethodNode): String =
        method.instructions.filter { it.opcode >= 0 }.joinToString(", ") { text(it) }

    private fun text(insn: AbstractInsnNode): String {
        // Printer.OPCODES is indexed by opcode, which holds because code passes only real
        // instructions.
        val opcode = Printer.OPCODES[insn.opcode]
        return when (insn) {
            is VarInsnNode -> "$opcode ${insn.`var`}"
            is IntInsnNode -> "$opcode ${insn.operand}"
            is LdcInsnNode -> "$opcode ${insn.cst}"
            else -> opcode
        }
    }

    /**
     * Swaps System.err for an in-memory stream while block runs and returns what was written; the
     * finally restores the saved stream even when block throws.
     */
    private fun stderrOf(block: () -> Unit): String {
        val saved = System.err
        val buffer = ByteArrayOutputStream()
        System.setErr(PrintStream(buffer, true))
        try {
            block()
        } finally {
            System.setErr(saved)
        }
        return buffer.toString()
    }
}
