/*
 * For each label instruction not tagged UNREACHABLE, checks three ways in which the label can
 * pass. It passes if an entry sentinel reaches it over a ControlFlowEdge. It also passes if it has
 * no instruction predecessors over Control edges. Finally, it passes if at least one of those
 * predecessors lies in a different block. It is reported only when none of these hold.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.Control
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

/**
 * Ensures each [LabelInstruction] that is not tagged as [ControlTags.UNREACHABLE] is preceded by the
 * [SentinelLabel.ENTRY_LABEL], has no [Instruction] predecessors, or has at least one [Instruction]
 * predecessor whose [Instruction.block] differs from the label of the [LabelInstruction].
 */
internal object BlockSanityOfPredecessorsForLabelInstruction : InstructionGraphVerificationRule() {

    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
        val types = graph.types
        types.find(LabelInstruction::class)
            .filterNot { it.hasTag(ControlTags.UNREACHABLE) }
            .forEach { label ->
                val prefix = instructionIndex(label)
                // Both the edge type and the source class are fixed, so any node of the
                // ENTRY_LABEL's class linked by a ControlFlowEdge counts.
                val hasEntryPredecessor = graph.traverseIn(
                    ControlFlowEdge::class,
                    SentinelLabel.ENTRY_LABEL::class,
                    label
                ).any()

                // Collected into a set so that an instruction reached through several Control
                // edges is considered only once.
                val instructionPredecessors = graph
                    .traverseIn<Control, Instruction>(label)
                    .toSet()
                // An empty set passes. For example, a label L with predecessors a (block L) and b
                // (block M) passes via b, but with only a it fails.
                val hasPredecessorInOtherBlock = instructionPredecessors.isEmpty() || instructionPredecessors.any { label.label != it.block }

                if (!hasEntryPredecessor && !hasPredecessorInOtherBlock) {
                    context.failure(
                        "All Instruction predecessors are in the same block as the label (at least one should be in a different block)" +
                                " for LabelInstruction: [${prefix}]: $label"
                    )
                }
            }
    }
}
