/*
 * For each label instruction not tagged DEAD_END, takes the first instruction reached over a
 * Control edge. It reports the label when that successor is a plain instruction whose block
 * differs from the label's. Labels tagged UNREACHABLE are still checked.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.Control
import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.traverseOut
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag

/**
 * Ensures for each [LabelInstruction] that is not tagged as [ControlTags.DEAD_END] that its first [Instruction]
 * successor, unless it is itself a [LabelInstruction], has an [Instruction.block] matching the label of the
 * [LabelInstruction].
 */
internal object BlockSanityOfSuccessorsForLabelInstruction : InstructionGraphVerificationRule() {

    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
        val types = graph.types
        types.find(LabelInstruction::class)
            .filterNot { it.hasTag(ControlTags.DEAD_END) }
            .forEach { label ->
                val prefix = instructionIndex(label)

                // Only the first successor in traversal order is examined, and any later ones are
                // ignored. A label with no instruction successor produces no failure.
                graph
                    .traverseOut<Control, Instruction>(label)
                    .firstOrNull()
                    ?.let { successor ->
                        if (successor !is LabelInstruction && label.label != successor.block) {
                            context.failure(
                                "Found an Instruction successor with a mismatch between block and containing label" +
                                        " for LabelInstruction: [${prefix}]: ${label}"
                            )
                        }
                    }
            }
    }
}
