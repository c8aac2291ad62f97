/*
 * Graph node for an ATHROW; ThrowsEdgePerThrowInstruction requires its Throws edges unless it is
 * tagged unreachable.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.graph.schema.Node
import org.objectweb.asm.tree.AbstractInsnNode

/**
 * An ATHROW instruction.
 */
@Node(labels = [ThrowInstruction.LABEL, Instruction.LABEL])
class ThrowInstruction(
    instruction: AbstractInsnNode,
    index: Int,
    block: BoneLabel,
) : Instruction(instruction, index, block) {
    companion object {
        const val LABEL = "ThrowInstruction"
    }
}
