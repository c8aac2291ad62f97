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
 * Every LabelInstruction not tagged dead end needs an outgoing ControlFlowEdge to an Instruction or
 * to the exit sentinel. Creates edges and the label's own LABEL_HEAD edge start at other nodes and
 * do not count.
 */
internal object OutgoingControlFlowForLabelInstruction : InstructionGraphVerificationRule() {
    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
        val labelInstructions = graph.types.find(LabelInstruction::class)
            .filter { !it.hasTag(ControlTags.DEAD_END) }

        for (node in labelInstructions) {
            val instructionIndex = instructionIndex(node)

            if (graph.traverseOut(ControlFlowEdge::class, node).none { it is Instruction || it == SentinelLabel.EXIT_LABEL }) {
                context.failure("No ControlFlowEdge successor to an Instruction or SentinelExit for LabelInstruction: [$instructionIndex]: $node")
            }
        }
    }
}
