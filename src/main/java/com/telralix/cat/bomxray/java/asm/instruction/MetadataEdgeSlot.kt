/*
 * Uses the graph's type index to find every Meta edge and checks the node at each end. Each end of
 * the wrong kind is reported as a failure on the context, and checking goes on to the next edge
 * instead of stopping.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.LocalVariableMetadata
import com.telralix.cat.bomxray.bone.graph.Meta
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity

/**
 * Metadata edge MUST go from a `FrameValue` to a `LocalVariableMetadata`
 */
internal object MetadataEdgeSlot : InstructionGraphVerificationRule() {
    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
        // Only edges indexed as Meta are visited. If there are none, the rule reports nothing.
        graph.types.find<Meta>().forEach { edge ->
            val source = graph.incidentNodes(edge).source()
            val target = graph.incidentNodes(edge).target()
            // The source and target checks are independent. An edge that is wrong at both ends
            // gives two failures, and each names both endpoints.
            if (source !is FrameValue) {
                context.failure(
                    "Meta edge should be from a FrameValue [${source}] -> [${target}]"
                )
            }
            if (target !is LocalVariableMetadata) {
                context.failure(
                    "Meta edge should be to a LocalVariableMetadata [${source}] -> [${target}]"
                )
            }
        }
    }
}
