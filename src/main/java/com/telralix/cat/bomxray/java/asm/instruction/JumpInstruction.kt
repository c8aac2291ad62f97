/*
 * Models a jump as a graph node that keeps the ASM JumpInsnNode, its index and block through
 * Instruction, plus the target label.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.graph.schema.Node
import org.objectweb.asm.tree.JumpInsnNode

/**
 * A GOTO or conditional branch, holding the [label] it jumps to.
 */
@Node(labels = [JumpInstruction.LABEL, Instruction.LABEL])
class JumpInstruction(
    instruction: JumpInsnNode,
    index: Int,
    block: BoneLabel,
    val label: BoneLabel,
) : Instruction(instruction, index, block) {
    companion object {
        const val LABEL = "JumpInstruction"
    }
}
