/*
 * Checks that the control-flow subgraph, made of instruction nodes plus the entry and exit
 * sentinel labels and joined only by ControlFlowEdge edges, has at least one path from the entry
 * sentinel to the exit sentinel, and reports one failure if it does not.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.ControlFlowEdge
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.extract
import com.telralix.cat.bomxray.graph.isReachableAStar
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity

/**
 * Sentinel exit is reachable from sentinel entry by ControlFlowEdges
 */
object SentinelEntryExitReachability : InstructionGraphVerificationRule() {

    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {

        val labelsAndInstructionsToExclude = labelsAndInstructionsToExclude(graph)

        // Unlike the dominance rules, nodes tagged UNREACHABLE or DEAD_END are kept here, and the
        // exclusions are removed after the sentinels are added.
        val controlFlowNodes = graph.nodes().filterIsInstance<Instruction>()
            .plus(SentinelLabel.ENTRY_LABEL).plus(SentinelLabel.EXIT_LABEL)
            .minus(labelsAndInstructionsToExclude)
        val controlFlowEdges = graph.edges().filterIsInstance<ControlFlowEdge>()

        val cfg = graph.extract(controlFlowNodes, controlFlowEdges)

        // The search starts only at the entry sentinel and stops once the exit sentinel is
        // reached, with score guiding the A* order.
        if (! cfg.isReachableAStar(
                sequenceOf(SentinelLabel.ENTRY_LABEL), setOf(SentinelLabel.EXIT_LABEL), ::score
            )) {
            context.failure("No ControlFlowEdge path from Sentinel Entry to Exit")
        }
    }
}
