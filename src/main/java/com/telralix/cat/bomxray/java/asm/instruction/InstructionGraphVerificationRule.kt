package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.common.rule.Rule
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.Graph
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import mu.KLogger
import mu.KotlinLogging
import org.slf4j.LoggerFactory

/**
 * Base for checks run against the instruction graph, which must already be stored in the rule
 * context's attributes.
 */
abstract class InstructionGraphVerificationRule : Rule {
    protected val log: KLogger = KotlinLogging.logger(LoggerFactory.getLogger(this::class.java))

    override fun apply(context: RuleContext) {
        val graph = context.attributes.require<MutableGraph<NodeEntity, EdgeEntity>>()

        // verify with the instruction graph as the reference point
        verify(context, graph)
    }

    abstract fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>)

    /**
     * Null for any node that is not an Instruction.
     */
    protected fun instructionIndex(node: NodeEntity): Int? {
        return (node as? Instruction)?.index
    }

    /**
     * Generate labels and instructions that have no significance in the graph connectivity.
     */
    protected fun labelsAndInstructionsToExclude(instructionGraph: Graph<NodeEntity, EdgeEntity>): Sequence<NodeEntity> {
        // label instructions without predecessors are not reachable and are excluded from the processing
        val labelInstructionsWithoutPredecessors = instructionGraph.types.find<LabelInstruction>()
            .filter { labelInstruction ->
                val predecessorSet = instructionGraph.predecessorSet(labelInstruction)
                if (predecessorSet.isEmpty()) {
                    // An index-0 label with no predecessors is logged as an error but is still
                    // excluded.
                    if (labelInstruction.index == 0) {
                        log.error { "LabelInstruction with index 0 has empty predecessor set" }
                    }
                }

                predecessorSet.isEmpty()
            }

        // labels created by the label instruction
        val boneLabelsCreatedByLabelInstructionsWithoutPredecessors = labelInstructionsWithoutPredecessors
            .flatMap { instructionGraph.successorSet(it) }

        // The label instructions come first, then their successors. A node reached from two such
        // labels appears twice.
        return labelInstructionsWithoutPredecessors + boneLabelsCreatedByLabelInstructionsWithoutPredecessors
    }

    /**
     * Score an individual [NodeEntity] based on their index. The instruction entities are given a positive score
     * matching the index (shifted),non-linear specialised bone labels have special prefix score values
     */
    protected fun score(node: NodeEntity): Int {
        // Instruction index 0 scores 2, ENTRY_LABEL 0, EXIT_LABEL 1000 and any other node -1. The
        // exit label stays highest only while instruction indices are below 998.
        return when {
            // we shift it to ensure entry point sits at the bottom
            node is Instruction -> node.index + 2

            // entry point
            node == SentinelLabel.ENTRY_LABEL -> 0

            // exit label always pushed to the end
            node == SentinelLabel.EXIT_LABEL -> 1000

            else -> -1
        }
    }
}
