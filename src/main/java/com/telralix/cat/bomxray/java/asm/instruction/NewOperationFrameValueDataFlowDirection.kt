/*
 * For every NewOperationFrameValue, checks that no value flows into it except through Merged
 * edges, and that it flows out along at least one Data edge. Each value can produce up to two
 * failures, and each failure names its instruction and slot.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.Data
import com.telralix.cat.bomxray.bone.graph.Merged
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.traverseOut

/**
 * [NewOperationFrameValue] must flow out via [Data] and cannot be flowed into, except via [Merged] edges.
 */
internal object NewOperationFrameValueDataFlowDirection : InstructionGraphVerificationRule() {
    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
        // Visits the nodes indexed as NewOperationFrameValue. If there are none, the rule reports
        // nothing.
        graph.types.find<NewOperationFrameValue>().forEach {
            // A predecessor joined by a Merged edge is dropped. Any other edge, or a null result
            // from edgeConnectingOrNull, keeps the predecessor. For example, a value with one
            // Merged predecessor and one Data predecessor fails because of the Data one.
            val incomingOperationToNewValue = graph
                .predecessors(it)
                .filterNot { predecessor -> graph.edgeConnectingOrNull(predecessor, it) is Merged }
            if (incomingOperationToNewValue.any()) {
                context.failure("NewOperationFrameValue should not have a predecessor [${it.instruction}]: slot ${it.slot}")
            }
            // traverseOut follows outgoing Data edges from the value. An empty result means
            // nothing consumes it.
            if (graph.traverseOut(Data::class, it).none()) {
                context.failure("NewOperationFrameValue should have a successor via DATA edge [${it.instruction}]: slot ${it.slot}")
            }
        }
    }
}
