/*
 * Flags instructions that no control flow enters: every Instruction other than index 0 and
 * LabelInstructions is checked for an incoming ControlFlowEdge, and each one lacking it yields one
 * failure with its instruction index.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.ControlFlowEdge
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.traverseIn

/**
 * Only a label may be without an incoming ControlFlowEdge; the first instruction, entered from the
 * entry sentinel, is left out.
 */
internal object InstructionsWithoutIncomingControlFlowAreLabelInstructions : InstructionGraphVerificationRule() {
    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
        // The index and type tests run before the graph traversal, so predecessors are only looked
        // up for the nodes that remain.
        graph.types.find<Instruction>()
            .filter { it.index != 0 && it !is LabelInstruction }
            .filter { graph.traverseIn(ControlFlowEdge::class, it).none() }
            .forEach { node ->
                val instructionIndex = instructionIndex(node)
                context.failure("Instruction other than a LabelInstruction without ControlFlowEdge predecessor: [$instructionIndex]: $node")
            }
    }
}
