/*
 * Verification rule that checks loop tags across the whole graph: if any statement is tagged
 * LOOP_HEAD, the graph must also hold at least one LOOP_TAIL statement and at least one
 * LOOP_BACKEDGE edge.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.graph.Control
import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.bone.graph.Throws
import com.telralix.cat.bomxray.bone.statement.BoneStatement
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag

/**
 * The [LoopTailBackEdgeTags] rule ensures that a graph containing a statement tagged [ControlTags.LOOP_HEAD]
 * also has at least one statement tagged [ControlTags.LOOP_TAIL] and at least one edge tagged
 * [ControlTags.LOOP_BACKEDGE].
 */
internal object LoopTailBackEdgeTags : BoneGraphVerificationRule() {
    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
        val types = graph.types
        val loopHeads = types.find<BoneStatement>().filter { it.hasTag(ControlTags.LOOP_HEAD) }
        val loopTails = types.find<BoneStatement>().filter { it.hasTag(ControlTags.LOOP_TAIL) }
        // Back edges may be Control or Throws edges, so both kinds are collected. Other edge types
        // carrying the tag are ignored.
        val backEdges = (
                types.find<Control>().filter { it.hasTag(ControlTags.LOOP_BACKEDGE) }
                        + types.find<Throws>().filter { it.hasTag(ControlTags.LOOP_BACKEDGE) }
                )
        // The check counts tags over the whole graph, not per loop, so two heads with one tail and
        // one back edge pass. A graph with no heads passes. Both checks run, so up to two failures
        // can be reported.
        if (loopHeads.any()) {
            if (loopTails.none())
                context.failure("Graph containing a statement tagged ${ControlTags.LOOP_HEAD} has no statement tagged ${ControlTags.LOOP_TAIL}")
            if (backEdges.none())
                context.failure("Graph containing a statement tagged ${ControlTags.LOOP_HEAD} has no edge tagged ${ControlTags.LOOP_BACKEDGE}")
        }
    }
}
