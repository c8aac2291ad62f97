/*
 * Checks that the graph's method node leads into the entry sentinel label through a control-flow
 * edge. If no such edge exists, one failure is reported.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.BoneMethod
import com.telralix.cat.bomxray.bone.graph.ControlFlowEdge
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity

/**
 * Method node MUST be connected to the entry sentinel via a [ControlFlowEdge]
 */
internal object MethodSentinelEntryConnectedness : InstructionGraphVerificationRule() {
    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
        // first() throws if the graph has no BoneMethod node. If there are several, only the first
        // one found is checked.
        val method = graph.nodes().filterIsInstance<BoneMethod>().first()
        // Edges of other kinds between these two nodes do not count. At least one ControlFlowEdge
        // is needed.
        val hasControlFlowFromMethodToSentinelEntry = graph
            .edgesConnecting(method, SentinelLabel.ENTRY_LABEL)
            .any { it is ControlFlowEdge }
        if (!hasControlFlowFromMethodToSentinelEntry) {
            context.failure("Method node not connected to Sentinel entry via Control edge")
        }
    }
}
