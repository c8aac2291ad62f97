/*
 * Checks each NewOperationFrameValue node in the instruction graph against its outgoing Data
 * edges. It must reach exactly one Instruction, and every Data successor must be either an
 * Instruction or a FrameValue. Each breach is reported to the rule context as a failure rather
 * than thrown, so one node can produce two failures.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.Data
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.traverseOut

internal object NewOperationFrameValueOutgoingDataFlowCardinality : InstructionGraphVerificationRule() {

    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity,EdgeEntity>) {
        val types = graph.types
        for (n in types.find<NewOperationFrameValue>()) {
            val dataSuccessors = graph.traverseOut(Data::class, n)
            val instructionSuccessors = dataSuccessors.filterIsInstance<Instruction>().toSet()

            val valueSuccessors = dataSuccessors.filterIsInstance<FrameValue>().toSet()
            // Having no Instruction successor and having several both fail; for example, a value
            // that feeds two instructions gives a size of 2.
            if (instructionSuccessors.size != 1) {
                context.failure("NewOperationFrameValue should have exactly one Instruction successor via Data [" +
                        n.instruction + "]: slot " + n.slot)
            }

            // Subtracting both allowed kinds leaves only the unexpected successors, so any
            // non-empty remainder is a failure.
            val difference = dataSuccessors - instructionSuccessors - valueSuccessors
            if (difference.count() > 0) {
                context.failure("NewOperationFrameValue has Data edge to something other than an Instruction or FrameValue [" +
                        n.instruction + "]: slot " + n.slot + "; \n" +
                        "difference = " + difference + "")
            }
        }
    }
}
