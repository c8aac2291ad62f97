/*
 * Instruction graph node for an ASM frame entry, built and labelled exactly like a plain
 * Instruction.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.graph.schema.Node
import org.objectweb.asm.tree.AbstractInsnNode

@Node(labels = [Instruction.LABEL])
class FrameInstruction(
    instruction: AbstractInsnNode,
    index: Int,
    block: BoneLabel,
): Instruction(instruction, index, block)
