/*
 * Verification rule that reports a failure for each OperationFrameValue that cannot reach any
 * Instruction. Reachability is checked only inside a subgraph made of instructions, all frame
 * values and the entry and exit sentinels, so data and control paths through any other kind of
 * node do not count. ReturnTypeFrameValues of void type are exempt.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.isReachable
import com.telralix.cat.bomxray.graph.subgraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.java.type.JavaVoidType

/**
 * Data should be able to reach at least one [Instruction] via either data flow or control flow.
 */
internal object FrameValueReachabilityToInstruction: InstructionGraphVerificationRule() {
    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
        val instructions = graph.types.find(Instruction::class).toSet()
        // Void-typed return values are collected here only so that they can be taken out of the
        // checked set.
        val voidFrameValues = graph.types.find(ReturnTypeFrameValue::class)
            .filterTo(mutableSetOf()) { it.type == JavaVoidType }

        val frameValues = graph.types.find(OperationFrameValue::class).toSet() - voidFrameValues

        // Only these nodes are kept in the subgraph; a frame value whose only path to an
        // instruction runs through some other node fails the check.
        val dataControlNodes = (instructions + graph.types.find(FrameValue::class) + setOf(SentinelLabel.ENTRY_LABEL, SentinelLabel.EXIT_LABEL))
            .toSet()

        val dataControlGraph = graph.subgraph(dataControlNodes)

        for(fv in frameValues) {
            // The search starts at the single frame value and succeeds as soon as it reaches any
            // node in the instruction set.
            val canReachInstruction = dataControlGraph.isReachable(sequenceOf(fv), instructions.toSet())

            if(!canReachInstruction) {
                context.failure("FrameValue should be able to reach at least one Instruction via Data and/or ControlFlowEdges [$fv]: slot ${fv.slot}")
            }
        }
    }
}
