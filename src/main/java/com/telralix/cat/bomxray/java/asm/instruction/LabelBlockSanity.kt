/*
 * Verifies each LabelInstruction against its own label: it compares the node's block with that
 * label, then checks that every Creates edge out of the node leads to the same label, recording a
 * failure for each broken check.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.Creates
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.traverseOut

/**
 * A label opens its own block: each [LabelInstruction] must lie in the block of its own label, and
 * the label it creates, if any, must be that label.
 */
internal object LabelBlockSanity : InstructionGraphVerificationRule() {
    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
        for (node in graph.types.find(LabelInstruction::class)) {
            val instructionIndex = instructionIndex(node)

            // The two checks run independently, so one node can produce two failures.
            if (node.block != node.label) {
                context.failure("Block differs from the label of LabelInstruction: [$instructionIndex]: $node")
            }
            // A label with no Creates edge passes, since any is false on an empty sequence.
            if (graph.traverseOut(Creates::class, node).any { it != node.label }) {
                context.failure("Creates edge to another label than that of LabelInstruction: [$instructionIndex]: $node")
            }
        }
    }
}
