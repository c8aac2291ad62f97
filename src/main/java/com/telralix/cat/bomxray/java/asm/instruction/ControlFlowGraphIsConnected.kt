/*
 * Verification rule that extracts a control-flow subgraph from the instruction graph and reports
 * each of its nodes that cannot be reached from the sentinel entry.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.ControlFlowEdge
import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.ConnectivityInspector
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.extract
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag

/**
 * The control-flow graph is connected: every instruction not tagged UNREACHABLE or DEAD_END, and
 * both sentinels, lie in one component with the sentinel entry. Edge direction is ignored, and
 * the labels and instructions without significance for connectivity are left out.
 */
internal object ControlFlowGraphIsConnected : InstructionGraphVerificationRule() {
    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {

        // A set, as it is subtracted from the node sequence below.
        val labelsAndInstructionsToExclude = labelsAndInstructionsToExclude(graph).toSet()

        // The sentinels are added after the exclusions are removed, so they are always checked
        // even if the exclusion set holds them.
        val controlFlowNodes = graph.types
            .find<Instruction>()
            .filterNot { it.hasTag(ControlTags.UNREACHABLE, ControlTags.DEAD_END) }
            .minus(labelsAndInstructionsToExclude)
            .plus(setOf(SentinelLabel.ENTRY_LABEL, SentinelLabel.EXIT_LABEL))

        // Only ControlFlowEdge edges are kept, so data and other edges cannot make a node look
        // connected.
        val cfg = graph.extract(controlFlowNodes, graph.types.find<ControlFlowEdge>())

        val connected = ConnectivityInspector(cfg).connectedSetOf(SentinelLabel.ENTRY_LABEL)

        // Every unreached node, the sentinel exit included, is reported as its own failure with
        // its instruction index.
        controlFlowNodes.filterNot { it in connected }.forEach { v ->
            val index = instructionIndex(v)
            context.failure("Node not connected to Sentinel entry by ControlFlowEdges: [$index]: $v")
        }
    }
}
