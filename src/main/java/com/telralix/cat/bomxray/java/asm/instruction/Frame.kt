/*
 * Extends ASM's analysis frame so that stack pushes and pops, local reads and writes, stack
 * clears, jump-target setup and merges are logged at trace level, then passed on to the base class
 * unchanged. execute also runs the optional onBeforeExecute and onAfterExecute callbacks around
 * the base execution, so a caller can see the frame just before and just after each instruction
 * changes it. The id only tells frames apart in logs and toString, and diagnosticHelper renders
 * instructions and labels for those messages.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.java.asm.DiagnosticHelper
import mu.KotlinLogging
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.LabelNode
import org.objectweb.asm.tree.analysis.Interpreter

class Frame<T: FrameValue>: org.objectweb.asm.tree.analysis.Frame<T> {
    private val diagnosticHelper: DiagnosticHelper
    val id: Int

    var onBeforeExecute: ((AbstractInsnNode) -> Unit)? = null
    var onAfterExecute: ((AbstractInsnNode) -> Unit)? = null

    constructor(diagnosticHelper: DiagnosticHelper, id: Int, numLocals: Int, maxStack: Int): super(numLocals, maxStack) {
        this.diagnosticHelper = diagnosticHelper
        this.id = id
    }

    /**
     * Copy constructor: the base class copies the other frame's locals and stack, and this frame
     * gets its own id and helper.
     */
    constructor(diagnosticHelper: DiagnosticHelper, id: Int, frame: org.objectweb.asm.tree.analysis.Frame<out T>): super(frame) {
        this.diagnosticHelper = diagnosticHelper
        this.id = id
    }

    // Read through the base class so that collecting the values does not trace each slot
    val localValues: List<T>
        get() {
            // locals is the base class's count of local slots, fixed when the frame is built.
            val nLocals = locals

            return if(nLocals == 0) listOf() else buildList(nLocals) {
                for(index in 0 until nLocals) {
                    this.add(super.getLocal(index))
                }
            }
        }

    val stackValues: List<T>
        get() {
            val nStack = stackSize

            // getStack is not overridden here, so this read is not traced either; index 0 is the
            // bottom of the stack, so the list runs from bottom to top.
            return if(nStack == 0) listOf() else buildList(nStack) {
                for(index in 0 until nStack) {
                    this.add(getStack(index))
                }
            }
        }

    override fun clearStack() {
        logger.trace { "Clear stack" }

        super.clearStack()
    }

    override fun push(value: T) {
        logger.trace { "Push: $value" }

        super.push(value)
    }

    override fun pop(): T {
        // The value is only known once it has been removed, so the trace comes after the base
        // call, unlike push.
        val value = super.pop()

        logger.trace { "Pop: $value" }

        return value
    }

    override fun setLocal(index: Int, value: T) {
        logger.trace { "Set local: $index -> $value" }

        super.setLocal(index, value)
    }

    override fun getLocal(index: Int): T {
        val value = super.getLocal(index)

        logger.trace { "Get local: $index -> $value" }

        return value
    }

    override fun execute(instruction: AbstractInsnNode, interpreter: Interpreter<T>) {
        logger.trace { "Execute: ${diagnosticHelper.describe(instruction)}" }

        onBeforeExecute?.invoke(instruction)

        super.execute(instruction, interpreter)

        // The after-execute trace is written only when a callback is set; the callback sees the
        // frame after the base execute has changed it.
        onAfterExecute?.let { callback ->
            logger.trace { "After execute: ${diagnosticHelper.describe(instruction)}" }

            callback.invoke(instruction)
        }
    }

    override fun initJumpTarget(opcode: Int, target: LabelNode?) {
        logger.trace { "Init jump-target: ${OpcodeHelper.describe(opcode)} -> ${target?.let(diagnosticHelper::describe)}" }

        super.initJumpTarget(opcode, target)
    }

    /**
     * Returns true when merging the other frame changed this frame's values, which is what makes
     * the analyzer visit the instruction again.
     */
    override fun merge(frame: org.objectweb.asm.tree.analysis.Frame<out T>?, interpreter: Interpreter<T>?): Boolean {
        logger.trace { "Merge $this with: $frame" }

        return super.merge(frame, interpreter).also { mutated ->
            if(mutated) logger.trace { "Merge mutated frame values" }
        }
    }

    /**
     * Subroutine form: localsUsed marks the locals the subroutine touched and so decides which
     * local slots take part in the merge.
     */
    override fun merge(frame: org.objectweb.asm.tree.analysis.Frame<out T>, localsUsed: BooleanArray): Boolean {
        logger.trace { "Merge (subroutine) $this with: $frame; locals-used: ${localsUsed.joinToString()}" }

        return super.merge(frame, localsUsed).also { mutated ->
            if(mutated) logger.trace { "Merge mutated frame values" }
        }
    }

    /**
     * Only id is shown, so the merge traces above identify this frame by its id.
     */
    override fun toString(): String =
        ToStringBuilder.create(this)
            .add("id", id)
            .build()

    companion object { private val logger = KotlinLogging.logger {} }
}
