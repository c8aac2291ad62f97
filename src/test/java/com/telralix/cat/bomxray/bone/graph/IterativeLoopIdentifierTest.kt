/*
 * Tests loop detection on small hand-built control graphs of goto statements. The identifier maps
 * each loop member to the head of its innermost loop and tags heads and tails. The cases are
 * nested loops, an irreducible loop entered at two points, and a self-loop.
 */
package com.telralix.cat.bomxray.bone.graph

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.statement.BoneStatement
import com.telralix.cat.bomxray.bone.statement.GotoStatement
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.tag.hasTag
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class IterativeLoopIdentifierTest {

    /** Statements 0 until [count], joined by a control edge for each (source, target) pair. */
    private fun graph(count: Int, vararg edges: Pair<Int, Int>): Pair<MutableGraph<BoneStatement, ControlFlowEdge>, List<BoneStatement>> {
        // Each node is a goto statement labelled L0, L1 and so on, indexed the same way as the
        // edge pairs.
        val statements = (0 until count).map { GotoStatement(BoneLabel.create(it, "L$it")) }
        // Self-loops must be allowed, or the second test's edge from 3 to 3 could not be added.
        val graph = MutableGraph.create<BoneStatement, ControlFlowEdge> { directed = true; allowSelfLoops = true }
        statements.forEach { graph.addNode(it) }
        edges.forEach { (source, target) -> graph.addEdge(statements[source], statements[target], Control()) }
        return graph to statements
    }

    @Test
    fun `each member maps to the head of its innermost loop, and a head to itself`() {
        // 1 heads the outer loop (back from 4), 2 the inner loop (back from 3); 0 and 5 are outside.
        val (graph, s) = graph(6, 0 to 1, 1 to 2, 2 to 3, 3 to 2, 3 to 4, 4 to 1, 1 to 5)
        val members = IterativeLoopIdentifier(graph).identifyLoopsIteratively(s[0])

        // Statements that belong to no loop get no entry in the map.
        assertEquals(mapOf(s[1] to s[1], s[2] to s[2], s[3] to s[2], s[4] to s[1]), members)
        assertEquals(listOf(1, 2), s.indices.filter { s[it].hasTag(ControlTags.LOOP_HEAD) })
        // Tails are the sources of the back edges: 3 back to 2, and 4 back to 1.
        assertEquals(listOf(3, 4), s.indices.filter { s[it].hasTag(ControlTags.LOOP_TAIL) })
    }

    @Test
    fun `an irreducible loop and a self-loop each get a head`() {
        // 1 and 2 form a loop entered at both; 3 loops on itself.
        val (graph, s) = graph(4, 0 to 1, 0 to 2, 1 to 2, 2 to 1, 2 to 3, 3 to 3)
        val members = IterativeLoopIdentifier(graph).identifyLoopsIteratively(s[0])

        // Which of 1 and 2 becomes the head depends on traversal order, so the test only requires
        // exactly one of them.
        val head = listOf(s[1], s[2]).single { it.hasTag(ControlTags.LOOP_HEAD) }
        assertEquals(mapOf(s[1] to head, s[2] to head, s[3] to s[3]), members)
        assertEquals(true, s[3].hasTag(ControlTags.LOOP_HEAD) && s[3].hasTag(ControlTags.LOOP_TAIL))
    }
}
