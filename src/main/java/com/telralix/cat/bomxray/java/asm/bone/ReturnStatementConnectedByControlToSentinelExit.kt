package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.graph.Control
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.bone.statement.ReturnStatement
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity

/**
 * A graph satisfies [ReturnStatementConnectedByControlToSentinelExit] if and only if,
 * for all [ReturnStatement] instances, the return statement is connected via one and only one
 * [Control] edge to [SentinelLabel.EXIT_LABEL].
 */
internal object ReturnStatementConnectedByControlToSentinelExit : BoneGraphVerificationRule() {
    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
        with(graph.types) {
            for (returnStatement in find<ReturnStatement>()) {
                // Only Control edges between this statement and the exit sentinel are counted.
                // Other edge kinds to the exit are ignored.
                val controlEdges = graph.edgesConnecting(returnStatement, SentinelLabel.EXIT_LABEL).filterIsInstance<Control>()
                // Both a missing edge and duplicate Control edges fail, with the same message.
                if (controlEdges.count() != 1) {
                    context.failure("ReturnStatement not connected via Control edge to SentinelExit: $returnStatement")
                }
            }
        }
    }
}
