/*
 * Runs InstructionGraphVerificationTask on instruction graphs. Every method of InstrSample must
 * pass with verification on, and a graph damaged by hand must be reported under the rule guarding
 * it, with the instruction's index in the message. A frameless 1.4 class whose throw directly
 * follows a join label must also pass. The factory bean is shared, so its verify flag is on only
 * around the checked builds and reset in finally.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.google.common.io.ByteSource
import com.telralix.cat.bomxray.bone.graph.Control
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.common.rule.RuleFailure
import com.telralix.cat.bomxray.common.rule.RuleViolationException
import com.telralix.cat.bomxray.common.task.TaskAttributes
import com.telralix.cat.bomxray.common.task.TaskManager
import com.telralix.cat.bomxray.fixtures.InstrSample
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.java.asm.ClassNodeFactory
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Label
import org.objectweb.asm.Opcodes
import org.objectweb.asm.tree.MethodNode
import org.springframework.context.annotation.AnnotationConfigApplicationContext

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class InstructionGraphVerificationTaskTest {

    private val context = AnnotationConfigApplicationContext("com.telralix.cat.bomxray")
    private val factory = context.getBean(InstructionsFactory::class.java)
    /**
     * One class node serves all tests; each create builds a fresh graph from it.
     */
    private val classNode = ClassNodeFactory().create(InstrSample::class.java)

    @AfterAll
    fun close() = context.close()

    @Test
    fun `sound methods pass, and a removed edge or a self-loop is reported by the rule guarding it`() {
        factory.verify = true
        try {
            classNode.methods.forEach { factory.create(classNode, it) }
        } finally {
            factory.verify = false
        }

        val method = classNode.methods.first { it.name == "loopAndCatch" }
        // Built with verify off, so the damage below is seen only by the task run in failuresOf.
        val instructions = factory.create(classNode, method)
        val graph = instructions.graph
        val returns = instructions.instructions.filterIsInstance<ReturnInstruction>().single()
        // Only the Control edge to the exit is removed; single requires there to be exactly one.
        graph.removeEdge(graph.edgesConnecting(returns, SentinelLabel.EXIT_LABEL).single { it is Control })

        // Other rules may fail too; only this one is required, found by name.
        val failure = failuresOf(method, graph).single { it.rule == "ControlFlowFromReturnToSentinelExit" }
        // The message names the failing instruction by its index in brackets.
        assertTrue(failure.message.contains("[${returns.index}]"), failure.message)

        // a self-loop on an instruction that creates no label
        val other = factory.create(classNode, method)
        val otherReturn = other.instructions.filterIsInstance<ReturnInstruction>().single()
        other.graph.addEdge(otherReturn, otherReturn, Control())
        val selfLoop = failuresOf(method, other.graph).single { it.rule == "NoSelfLoops" }
        assertTrue(selfLoop.message.contains("[${otherReturn.index}]"), selfLoop.message)
    }

    private fun failuresOf(method: MethodNode, graph: MutableGraph<*, *>): List<RuleFailure> {
        val attributes = TaskAttributes().apply { put<MutableGraph<*, *>>(graph) }
        // The task runs through a TaskManager with the graph as its only attribute, and the run
        // must throw.
        val manager = TaskManager.Builder()
            .attributes(attributes)
            .task(InstructionGraphVerificationTask(classNode.name, method))
            .build()
        return assertThrows<RuleViolationException> { manager.run() }.failures
    }

    @Test
    fun `a throw right after a label of a class without frames leaves the method and passes`() {
        val writer = ClassWriter(0)
        writer.visit(Opcodes.V1_4, Opcodes.ACC_PUBLIC, "Old", null, "java/lang/Object", null)
        // Static, so slots 0 to 2 hold the boolean and the two Throwables; both branches load a
        // Throwable and meet at join before ATHROW.
        writer.visitMethod(Opcodes.ACC_STATIC, "m", "(ZLjava/lang/Throwable;Ljava/lang/Throwable;)V", null, null).apply {
            val other = Label()
            val join = Label()
            visitCode()
            visitVarInsn(Opcodes.ILOAD, 0)
            visitJumpInsn(Opcodes.IFEQ, other)
            visitVarInsn(Opcodes.ALOAD, 1)
            visitJumpInsn(Opcodes.GOTO, join)
            visitLabel(other)
            visitVarInsn(Opcodes.ALOAD, 2)
            visitLabel(join)
            visitInsn(Opcodes.ATHROW)
            // One stack value and three locals, given by hand since ClassWriter(0) computes
            // nothing.
            visitMaxs(1, 3)
            visitEnd()
        }
        writer.visitEnd()
        val old = ClassNodeFactory().create("Old.class", ByteSource.wrap(writer.toByteArray()))

        factory.verify = true
        try {
            // Passing means this build with verification throws nothing.
            factory.create(old, old.methods.single())
        } finally {
            factory.verify = false
        }
    }
}
