/*
 * Verification rule over the instruction graph that reports each return instruction whose Control
 * edges to the sentinel exit do not number exactly one.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.Control
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity

/**
 * Each [ReturnInstruction] must be connected to the [SentinelLabel.EXIT_LABEL] by exactly one
 * [Control] edge.
 */
internal object ControlFlowFromReturnToSentinelExit : InstructionGraphVerificationRule() {
    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
        for (node in graph.types.find(ReturnInstruction::class)) {
            // Only Control edges between the pair count, so a missing edge reports 0 and a
            // duplicated one reports 2; each offending return is a separate failure.
            val count = graph.edgesConnecting(node, SentinelLabel.EXIT_LABEL).count { it is Control }
            if (count != 1) {
                val instructionIndex = instructionIndex(node)
                context.failure("ReturnInstruction with $count Control edges to Sentinel exit (expected 1): [$instructionIndex]: $node")
            }
        }
    }
}
