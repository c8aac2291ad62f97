/*
 * Checks immediate dominators on small graphs whose edges are two-letter strings naming source and
 * target. It reads the dominator tree in both orientations and confirms that nodes unreachable
 * from the entry are left out.
 */
package com.telralix.cat.bomxray.graph

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DominanceTest {

    private fun graphOf(vararg edges: String): Graph<String, String> =
        MutableGraph.create<String, String> { directed = true }.apply {
            // Edge "ab" runs from a to b, and the string itself is the edge value.
            edges.forEach { addEdge(it.substring(0, 1), it.substring(1, 2), it) }
        }

    /** Each tree node mapped to its parent, read in the tree's own direction. */
    private fun parents(tree: Graph<String, *>, invert: Boolean): Map<String, String> =
        tree.nodes().mapNotNull { node ->
            (if (invert) tree.successors(node) else tree.predecessors(node)).singleOrNull()?.let { node to it }
        }.toMap()

    @Test
    fun `immediate dominators of a diamond and of loops, unreachable nodes left out`() {
        // x reaches d but is not reachable from a
        val diamond = graphOf("ab", "ac", "bd", "cd", "xd").dominance("a")
        for (invert in listOf(false, true)) {
            val tree = diamond.dominatorTree(invert)
            assertEquals(setOf("a", "b", "c", "d"), tree.nodes())
            assertEquals(mapOf("b" to "a", "c" to "a", "d" to "a"), parents(tree, invert))
        }

        val loop = graphOf("ab", "bc", "cb", "cd").dominance("a").dominatorTree(true)
        assertEquals(mapOf("b" to "a", "c" to "b", "d" to "c"), parents(loop, true))
        assertEquals(setOf("c"), loop.successors("d"))

        // b is entered both from a and, around the loop, from d, which a reaches directly
        val entered = graphOf("ab", "bc", "cd", "ad", "db").dominance("a").dominatorTree(false)
        // d is dominated only by a, because a reaches it directly without passing b or c.
        assertEquals(mapOf("b" to "a", "c" to "b", "d" to "a"), parents(entered, false))
    }
}
