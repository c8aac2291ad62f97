package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.ControlFlowEdge
import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.isReachable
import com.telralix.cat.bomxray.graph.hasCycle
import com.telralix.cat.bomxray.graph.dominance
import com.telralix.cat.bomxray.graph.extract
import com.telralix.cat.bomxray.graph.transpose
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag

/**
 * Sentinel exit post-dominates all CONTROL-FLOW instructions
 *
 * Control-flow instructions, e.g. sub-graphs that are defined using ControlFlowEdge,
 * that are tagged as UNREACHABLE or DEAD_END MUST NOT be considered by this rule
 */
object SentinelExitPostDominatesAllInstructions : InstructionGraphVerificationRule() {

    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {

        // This is a set, so the membership tests in minus are cheap.
        val labelsAndInstructionsToExclude = labelsAndInstructionsToExclude(graph).toSet()

        val controlFlowNodes = graph.types
            .find<Instruction>()
            .filterNot { it.hasTag(ControlTags.UNREACHABLE, ControlTags.DEAD_END) }
            .minus(labelsAndInstructionsToExclude)
            .plus(setOf(SentinelLabel.ENTRY_LABEL, SentinelLabel.EXIT_LABEL))

        val cfg = graph.extract(controlFlowNodes, graph.types.find<ControlFlowEdge>())

        // A cyclic graph skips this rule entirely and reports no failure.
        val hasCycle = cfg.hasCycle()

        // if the cfg has no cycles
        if (! hasCycle) {

            // Post-dominance is dominance on the reversed graph rooted at the sentinel exit. In
            // it, every path from v to the exit passes through each post-dominator.
            val postDominance = cfg.transpose().dominance(SentinelLabel.EXIT_LABEL)

            // the post-dominator MUST be our sentinel exit
            // NB: the dominance tree is inverted and we need to nest sentinel exit dominator
            // with invert=true
            val postDominanceTree = postDominance.dominatorTree(true)

            controlFlowNodes.forEach { v ->
                val index = instructionIndex(v)
                // A missing node is only logged here. The reachability check below still decides
                // the failure.
                if (v !in postDominanceTree.nodes()) {
                    log.debug {
                        "Node $v not contained in transposedPostDominatorTree: [$index]: $v"
                    }
                }
                // check whether this vertex is post-dominated by sentinel exit label
                if (!postDominanceTree.isReachable(v, SentinelLabel.EXIT_LABEL)) {
                    context.failure("Instruction not post-dominated by Sentinel exit: [$index]: $v")
                }
            }
        }
    }


}
