package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity

/**
 * The [NoSelfLoops] rule ensures that no node in the graph has an edge connecting it to itself.
 */
internal object NoSelfLoops : BoneGraphVerificationRule() {
    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
        for (node in graph.nodes()) {
            // Each node is checked once, giving one failure per node however many self-edges it
            // has.
            if (graph.hasEdgeConnecting(node, node)) {
                context.failure("Self-loop: $node")
            }
        }
    }
}
