/*
 * Graph node for an ASM LabelNode that carries the BoneLabel it creates; LabelBlockSanity checks
 * that this label equals the block inherited from Instruction.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.graph.schema.Node
import org.objectweb.asm.tree.LabelNode

/**
 * A label node. It opens the block of the [label] it creates, so its block is that label too.
 */
@Node(labels = [LabelInstruction.LABEL, Instruction.LABEL])
class LabelInstruction(
    instruction: LabelNode,
    index: Int,
    block: BoneLabel,
    val label: BoneLabel,
) : Instruction(instruction, index, block) {
    companion object {
        const val LABEL = "LabelInstruction"
    }
}
