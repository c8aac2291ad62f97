/*
 * Collects JumpInstruction nodes from the type index and drops those carrying the UNREACHABLE or
 * DEAD_END tags. It then requires every remaining non-GOTO jump to have at least two successors,
 * and reports each one with fewer.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag
import org.objectweb.asm.Opcodes

/**
 * Ensures each [JumpInstruction] other than a GOTO that is not tagged as [ControlTags.UNREACHABLE] or
 * [ControlTags.DEAD_END] has at least two successors.
 */
internal object AtLeastTwoControlFlowSuccessorsPerJumpInstruction : InstructionGraphVerificationRule() {

    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
        val types = graph.types
        val instructions = types.find(JumpInstruction::class).filterNot {
            it.hasTag(ControlTags.UNREACHABLE, ControlTags.DEAD_END)
        }

        instructions.forEach { instruction ->
            if (instruction.opcode != Opcodes.GOTO) {
                // This counts the entries of successorSet over all edge types. For example, a
                // conditional jump linked only to its jump target counts 1 and is reported.
                val count = graph.successorSet(instruction).count()

                if (count < 2) {
                    val prefix = instructionIndex(instruction)
                    context.failure("JumpInstruction without at least 2 successors: [$prefix]: ${instruction}")
                }
            }
        }
    }
}
