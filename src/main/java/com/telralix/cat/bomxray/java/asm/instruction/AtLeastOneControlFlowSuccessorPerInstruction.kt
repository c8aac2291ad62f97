/*
 * Walks every node in the graph and reports each qualifying instruction whose outgoing
 * control-flow edges reach neither another instruction nor the exit sentinel. Each offending
 * instruction produces its own call to context.failure. The graph is only read, never modified.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.ControlFlowEdge
import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.traverseOut
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag

/**
 * Ensures each [Instruction] that is not tagged as [ControlTags.DEAD_END] or [ControlTags.UNREACHABLE] has at
 * least one [ControlFlowEdge] successor that is an [Instruction] or the [SentinelLabel.EXIT_LABEL].
 */
internal object AtLeastOneControlFlowSuccessorPerInstruction : InstructionGraphVerificationRule() {

    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
        // The whole node set is scanned rather than a type index, so the `is Instruction` check
        // does the filtering. The tag checks come first, so tagged instructions never trigger a
        // traversal. Successors of any other node kind do not count, so an instruction whose only
        // control-flow targets are non-instruction nodes fails.
        graph.nodes().forEach { node ->
            if (node is Instruction &&
                !node.hasTag(ControlTags.DEAD_END) &&
                !node.hasTag(ControlTags.UNREACHABLE) &&
                graph.traverseOut(ControlFlowEdge::class, node).none { it is Instruction || it == SentinelLabel.EXIT_LABEL }
            ) {
                // The index from instructionIndex is put in the message so the failing instruction
                // can be located.
                val prefix = instructionIndex(node)
                context.failure("No ControlFlowEdge successor for Instruction: [$prefix]: ${node}")
            }
        }
    }
}
