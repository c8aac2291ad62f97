/*
 * Finds weakly connected nodes with a breadth-first walk over adjacent nodes, which ignores edge
 * direction.
 */
package com.telralix.cat.bomxray.graph

import com.google.common.graph.SuccessorsFunction
import com.google.common.graph.Traverser

/**
 * Answers which nodes are weakly connected, i.e. connected when edge direction is ignored.
 */
class ConnectivityInspector<N : Any, E : Any>(private val graph: Graph<N, E>) {

    /**
     * The traverser visits each node once, so cycles end the walk rather than loop it.
     */
    private val traverser = Traverser.forGraph(SuccessorsFunction<N> { graph.adjacentNodes(it) })

    /** The nodes connected to [node], [node] included. */
    fun connectedSetOf(node: N): Set<N> = traverser.breadthFirst(node).toSet()
}
