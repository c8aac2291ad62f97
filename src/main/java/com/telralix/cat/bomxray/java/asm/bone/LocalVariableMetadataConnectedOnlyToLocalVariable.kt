/*
 * Verification rule that checks, for each LocalVariableMetadata node in a bone graph, that the far
 * end of every Meta edge touching it is a LocalVariable, and reports a failure otherwise.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.LocalVariableMetadata
import com.telralix.cat.bomxray.bone.graph.Meta
import com.telralix.cat.bomxray.bone.variable.LocalVariable
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity

/**
 * Every node reached from a [LocalVariableMetadata] via a [Meta] edge must be a [LocalVariable].
 */
internal object LocalVariableMetadataConnectedOnlyToLocalVariable : BoneGraphVerificationRule() {
    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
        with(graph.types) {
            for (node in find<LocalVariableMetadata>()) {
                val metaEdges = graph
                    .incidentEdges(node)
                    .filterIsInstance<Meta>()
                // adjacentNode(node) returns the endpoint that is not the metadata node, so each
                // Meta edge is checked whichever way it points.
                val nodesAdjacentToMetadata = metaEdges.map { graph.incidentNodes(it).adjacentNode(node) }
                if (nodesAdjacentToMetadata.any { it !is LocalVariable })
                    // One failure is reported per offending metadata node, not per bad edge. A
                    // metadata node with no Meta edges passes.
                    context.failure("LocalVariableMetadata is connected via a META edge to something other than a LocalVariable: $node")
            }
        }
    }
}
