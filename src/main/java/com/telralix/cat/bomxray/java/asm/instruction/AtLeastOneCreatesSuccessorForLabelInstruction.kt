/*
 * Uses the graph's type index to find LabelInstruction nodes and skips those tagged DEAD_END. It
 * then reports each remaining label that has no BoneLabel among its successors. Labels tagged
 * UNREACHABLE are still checked here.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag

/**
 * Ensures each [LabelInstruction] that is not a dead end instruction has at least one successor that is
 * a [BoneLabel].
 */
internal object AtLeastOneCreatesSuccessorForLabelInstruction : InstructionGraphVerificationRule() {

    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
        val types = graph.types
        types.find(LabelInstruction::class).filterNot { it.hasTag(ControlTags.DEAD_END) }.forEach { source ->
            if (graph.successors(source).filterIsInstance<BoneLabel>().none()) {
                val prefix = instructionIndex(source)
                context.failure("No creates successor for LabelInstruction: [$prefix]: ${source}")
            }
        }
    }
}
