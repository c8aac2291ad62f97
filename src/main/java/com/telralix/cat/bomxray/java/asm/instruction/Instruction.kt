/*
 * Graph node that wraps one ASM instruction together with its position index and the block label
 * that owns it. The local slot and the opcode are read once, at construction.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.java.asm.BasicDiagnosticHelper
import com.telralix.cat.bomxray.skeleton.graph.SkeletonNode
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.IincInsnNode
import org.objectweb.asm.tree.VarInsnNode

@Node(labels = ["Instruction"])
open class Instruction(
    val instruction: AbstractInsnNode,
    val index: Int,
    val block: BoneLabel
): SkeletonNode() {
    /**
     * A VarInsnNode yields its local-variable index, and any other node yields null; an
     * IincInsnNode throws, so IINC instructions must be replaced before an Instruction is built
     * from one.
     */
    val slot = slotOf(instruction)
    /**
     * In ASM, pseudo-instructions such as labels, line numbers and frames have opcode -1.
     */
    val opcode = instruction.opcode

    override fun toString(): String =
        ToStringBuilder.create(this)
            .add("instruction", BasicDiagnosticHelper.describe(instruction))
            .add("index", index)
            .add("block", block)
            .build()

    companion object {
        const val LABEL = "Instruction"

        internal fun slotOf(instruction: AbstractInsnNode): Int? =
            when(instruction) {
                is IincInsnNode -> error("Unexpected IINC instruction; IINC instructions should be replaced")
                is VarInsnNode -> instruction.`var`
                else -> null
            }
    }
}
