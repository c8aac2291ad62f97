/*
 * Verification rule that reports a failure for each LabelInstruction with no incoming
 * ControlFlowEdge from either the entry sentinel or an Instruction.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.ControlFlowEdge
import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.traverseIn
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag

internal object IncomingControlFlowForLabelInstruction: InstructionGraphVerificationRule() {
    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
        // Labels tagged UNREACHABLE are exempt from the check.
        val labelInstructions = graph.types.find(LabelInstruction::class)
            .filter { !it.hasTag(ControlTags.UNREACHABLE) }

        for(node in labelInstructions) {
            // Used only in the failure message, to locate the label.
            val instructionIndex = instructionIndex(node)

            // firstOrNull and the iterator only test whether a predecessor exists, without
            // collecting them all.
            val entrySource = graph.traverseIn(ControlFlowEdge::class, SentinelLabel.ENTRY_LABEL::class, node).firstOrNull()
            val precedingInstructions = graph.traverseIn(ControlFlowEdge::class, Instruction::class, node).iterator()

            // One source of either kind is enough to pass.
            if(entrySource == null && !precedingInstructions.hasNext()) {
                context.failure("No ControlFlowEdge predecessor from an Instruction or SentinelEntry for LabelInstruction: [$instructionIndex]: $node")
            }
        }
    }
}
