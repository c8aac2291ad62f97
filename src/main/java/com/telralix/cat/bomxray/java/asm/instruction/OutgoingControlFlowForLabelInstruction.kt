/*
 * Shares one successor check among instruction kinds: OutgoingControlFlowRule takes the
 * Instruction class to inspect, skips nodes tagged ControlTags.DEAD_END, and records a failure for
 * each remaining node whose ControlFlowEdge successors include neither an Instruction nor
 * SentinelLabel.EXIT_LABEL. The object here binds it to LabelInstruction, and
 * OutgoingControlFlowForLocationInstruction does the same for LocationInstruction.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.ControlFlowEdge
import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag
import com.telralix.cat.bomxray.graph.traverseOut
import kotlin.reflect.KClass

/**
 * Every LabelInstruction not tagged dead end needs an outgoing ControlFlowEdge to an Instruction or
 * to the exit sentinel. Creates edges and the label's own LABEL_HEAD edge start at other nodes and
 * do not count.
 */
internal object OutgoingControlFlowForLabelInstruction : OutgoingControlFlowRule(LabelInstruction::class)

/**
 * Every instruction of [type] not tagged dead end needs an outgoing ControlFlowEdge to an Instruction
 * or to the exit sentinel.
 */
internal abstract class OutgoingControlFlowRule(
    private val type: KClass<out Instruction>,
) : InstructionGraphVerificationRule() {
    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
        val instructions = graph.types.find(type)
            .filter { !it.hasTag(ControlTags.DEAD_END) }

        for (node in instructions) {
            val instructionIndex = instructionIndex(node)
            // An edge to any other node, such as a label that is not the exit sentinel, does not
            // satisfy the check; the message uses type.simpleName to name the kind being checked.
            if (graph.traverseOut(ControlFlowEdge::class, node).none { it is Instruction || it == SentinelLabel.EXIT_LABEL }) {
                context.failure("No ControlFlowEdge successor to an Instruction or SentinelExit for ${type.simpleName}: [$instructionIndex]: $node")
            }
        }
    }
}
