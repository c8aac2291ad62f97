package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.BoneExceptionHandler
import com.telralix.cat.bomxray.bone.graph.Contains
import com.telralix.cat.bomxray.bone.graph.Creates
import com.telralix.cat.bomxray.bone.graph.StructureTags
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag
import com.telralix.cat.bomxray.graph.traverseIn
import com.telralix.cat.bomxray.graph.traverseOut

internal object NoSelfLoops : InstructionGraphVerificationRule() {

    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity,EdgeEntity>) {
        for (node in graph.nodes()) {
            // Any edge kind counts as a self-loop here, not only Data.
            val selfEdge = graph.hasEdgeConnecting(node, node)
            if (selfEdge) {
                // A self-looping node that does not create exactly one BoneLabel is reported. For a
                // label, a failure is reported only for handlers containing it that lack FINALLY; a
                // label in no handler passes silently.
                graph.traverseOut(Creates::class, BoneLabel::class, node).singleOrNull()?.let { createdLabel ->
                    graph.traverseIn(Contains::class, BoneExceptionHandler::class, createdLabel).forEach { h ->
                        if (!h.hasTag(StructureTags.FINALLY)) {
                            // finally-handlers will have self-loops; other things won't
                            val i = instructionIndex(node)
                            context.failure("Self-loop: [$i]: $node")
                        }
                    }
                } ?: context.failure("Self-loop: [${instructionIndex(node)}]: $node")
            }
        }
    }
}
