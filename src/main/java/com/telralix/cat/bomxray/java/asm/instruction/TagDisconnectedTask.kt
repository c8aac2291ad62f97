/*
 * Walks every instruction recorded by the instructions builder and tags it in the shared graph:
 * UNREACHABLE when no ControlFlowEdge enters it, DEAD_END when none leaves it. For a
 * LabelInstruction, the BoneLabel it Creates gets the same tags. Both the builder context and the
 * graph must already be task attributes, since require is used to read them.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.ControlFlowEdge
import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.bone.graph.Creates
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.common.task.Task
import com.telralix.cat.bomxray.common.task.TaskContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.tag
import com.telralix.cat.bomxray.graph.traverseIn
import com.telralix.cat.bomxray.graph.traverseOut

import mu.KotlinLogging

/**
 * Tag disconnected instructions and their associated labels: no incoming control flow
 * as UNREACHABLE, no outgoing control flow as DEAD_END.
 */
class TagDisconnectedTask : Task {

    companion object {
        private val log = KotlinLogging.logger {}
    }

    override fun run(context: TaskContext) {

        val instructions = context.attributes.require<InstructionsBuilderContext>().instructions
        val graph = context.attributes.require<MutableGraph<NodeEntity, EdgeEntity>>()

        instructions.values.forEach { instruction ->

            val label = if (instruction is LabelInstruction) {
                // single() throws unless exactly one Creates edge leaves the label instruction,
                // and the cast fails if its target is not a BoneLabel.
                graph.traverseOut<Creates>(instruction).single() as BoneLabel
            } else null

            // The two checks are independent, so an instruction with no control-flow edges at all
            // gets both tags.
            if (graph.traverseIn<ControlFlowEdge>(instruction).none()) {
                instruction.tag(ControlTags.UNREACHABLE)
                label?.tag(ControlTags.UNREACHABLE)
            }
            if (graph.traverseOut<ControlFlowEdge>(instruction).none()) {
                instruction.tag(ControlTags.DEAD_END)
                label?.tag(ControlTags.DEAD_END)
            }

        }

    }
}
