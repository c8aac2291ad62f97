/*
 * Graph node for an ASM LineNumberNode, keeping its BoneLocation on top of the instruction, index
 * and block held by Instruction; OutgoingControlFlowForLocationInstruction requires control to
 * leave it.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.statement.BoneLocation
import com.telralix.cat.bomxray.graph.schema.Node
import org.objectweb.asm.tree.LineNumberNode

/**
 * A line-number node, holding the source line and the label it starts at.
 */
@Node(labels = [LocationInstruction.LABEL, Instruction.LABEL])
class LocationInstruction(
    instruction: LineNumberNode,
    index: Int,
    block: BoneLabel,
    val location: BoneLocation,
) : Instruction(instruction, index, block) {
    companion object {
        const val LABEL = "LocationInstruction"
    }
}
