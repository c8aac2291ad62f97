package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.ControlFlowEdge
import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.dominance
import com.telralix.cat.bomxray.graph.extract
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.isReachable
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag

/**
 * Sentinel entry dominates all CONTROL-FLOW instructions
 *
 * Control-flow instructions, e.g. sub-graphs that are defined using ControlFlowEdge,
 * that are tagged as UNREACHABLE or DEAD_END MUST NOT be considered by this rule
 */
object SentinelEntryDominatesAllInstructions : InstructionGraphVerificationRule() {

    /**
     * Nodes tagged UNREACHABLE or DEAD_END and the excluded labels and instructions are left out,
     * so only connected control flow has to be dominated by the sentinel entry.
     */
    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {

        val labelsAndInstructionsToExclude = labelsAndInstructionsToExclude(graph)

        // The sentinels are added back after the exclusions so the dominance root and the exit are
        // always in the extracted graph.
        val controlFlowNodes = graph.types
            .find<Instruction>()
            .filterNot { it.hasTag(ControlTags.UNREACHABLE, ControlTags.DEAD_END) }
            .minus(labelsAndInstructionsToExclude)
            .plus(setOf(SentinelLabel.ENTRY_LABEL, SentinelLabel.EXIT_LABEL))

        val cfg = graph.extract(controlFlowNodes, graph.types.find<ControlFlowEdge>())

        val dominanceTree = cfg.dominance(SentinelLabel.ENTRY_LABEL).dominatorTree(true)

        // the dominator MUST be our sentinel entry
        controlFlowNodes.forEach { v ->
            val index = instructionIndex(v)
            // check whether this vertex is dominated by sentinel entry label
            val dominated = if (labelsAndInstructionsToExclude.contains(v) || v is SentinelLabel) {
                // Sentinels and excluded nodes always pass.
                true
            } else if (dominanceTree.containsNode(v)) {
                // Dominated means the tree holds a path from v to the entry.
                dominanceTree.isReachable(v, SentinelLabel.ENTRY_LABEL)
            } else {
                // A node that is absent from the dominator tree counts as dominated.
                true // assuming dominated since it's disconnected
            }
            if (! dominated) {
                context.failure("Instruction not dominated by Sentinel entry: [$index]: $v")
            }
        }
    }

}
