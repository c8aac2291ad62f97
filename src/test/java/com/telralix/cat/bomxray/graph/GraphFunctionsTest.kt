/*
 * Checks reachability on the directed chain d to a to b to c, between single nodes and between
 * node sets, and checks extraction of a subgraph from node and edge lists.
 */
package com.telralix.cat.bomxray.graph

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GraphFunctionsTest {

    private val graph = MutableGraph.create<String, String> { directed = true }.apply {
        addEdge("a", "b", "ab")
        addEdge("b", "c", "bc")
        addEdge("d", "a", "da")
    }

    @Test
    fun `reachability along edge directions, for a pair and for sets`() {
        // A node counts as reaching itself.
        assertTrue(graph.isReachable("a", "a"))
        assertTrue(graph.isReachable("a", "c"))
        assertFalse(graph.isReachable("c", "a"))
        // A node missing from the graph reaches nothing instead of failing.
        assertFalse(graph.isReachable("absent", "a"))

        // Some source reaching some target is enough: b reaches c, even though absent reaches
        // nothing.
        assertTrue(graph.isReachable(sequenceOf("absent", "b"), setOf("a", "c")))
        assertFalse(graph.isReachable(sequenceOf("b", "c"), setOf("a", "d")))
    }

    @Test
    fun `extract keeps only the edges with both endpoints among the nodes`() {
        val extracted = graph.extract(listOf("a", "b", "d"), listOf("ab", "bc"))
        assertEquals(setOf("a", "b", "d"), extracted.nodes())
        // bc is dropped because c is not among the given nodes.
        assertEquals(setOf("ab"), extracted.edges())
    }
}
