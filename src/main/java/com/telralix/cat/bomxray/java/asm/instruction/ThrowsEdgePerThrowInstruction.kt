/*
 * Verifies that thrown exceptions have somewhere to go: every ThrowInstruction not tagged
 * UNREACHABLE is checked for an outgoing Throws edge to a BoneLabel, and each one lacking such an
 * edge produces one failure with its instruction index.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.bone.graph.Throws
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag
import com.telralix.cat.bomxray.graph.traverseOut

/**
 * Each [ThrowInstruction] not tagged as [ControlTags.UNREACHABLE] needs at least one [Throws] edge
 * to a [BoneLabel]: the label of a handler that catches it, or the exit sentinel.
 */
internal object ThrowsEdgePerThrowInstruction : InstructionGraphVerificationRule() {
    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
        // A Throws edge to a node that is not a BoneLabel is dropped by the traversal's type
        // filter, so it does not satisfy the rule.
        graph.types.find(ThrowInstruction::class)
            .filterNot { it.hasTag(ControlTags.UNREACHABLE) }
            .filter { graph.traverseOut(Throws::class, BoneLabel::class, it).none() }
            .forEach { node ->
                val instructionIndex = instructionIndex(node)
                context.failure("No Throws edge to a handler label or Sentinel exit for ThrowInstruction: [$instructionIndex]: $node")
            }
    }
}
