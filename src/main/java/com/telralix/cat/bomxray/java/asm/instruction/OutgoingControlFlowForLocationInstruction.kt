package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.ControlFlowEdge
import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag
import com.telralix.cat.bomxray.graph.traverseOut

/**
 * Every LocationInstruction not tagged dead end needs an outgoing ControlFlowEdge to an Instruction or
 * to the exit sentinel. A line number only marks where a line starts, so control must pass it on.
 */
internal object OutgoingControlFlowForLocationInstruction : InstructionGraphVerificationRule() {
    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
        val locationInstructions = graph.types.find(LocationInstruction::class)
            .filter { !it.hasTag(ControlTags.DEAD_END) }

        for (node in locationInstructions) {
            val instructionIndex = instructionIndex(node)

            if (graph.traverseOut(ControlFlowEdge::class, node).none { it is Instruction || it == SentinelLabel.EXIT_LABEL }) {
                context.failure("No ControlFlowEdge successor to an Instruction or SentinelExit for LocationInstruction: [$instructionIndex]: $node")
            }
        }
    }
}
