/*
 * Extends Guava's Network with a node check, an edge count, and set-named aliases for successors
 * and predecessors.
 */
package com.telralix.cat.bomxray.graph

import com.google.common.graph.Network

/**
 * A graph of nodes [N] joined by edge objects [E]: a Guava [Network] with a few conveniences.
 * Edges are told apart by identity, so one pair of nodes may carry several edges.
 */
interface Graph<N : Any, E : Any> : Network<N, E> {

    fun containsNode(node: N): Boolean = nodes().contains(node)

    /**
     * Counts distinct edge objects, so each parallel edge counts separately.
     */
    val edgeCount: Int
        get() = edges().size

    /** The distinct nodes [node] has an edge to; the same as [successors]. */
    fun successorSet(node: N): Set<N> = successors(node)

    /** The distinct nodes with an edge to [node]; the same as [predecessors]. */
    fun predecessorSet(node: N): Set<N> = predecessors(node)
}
