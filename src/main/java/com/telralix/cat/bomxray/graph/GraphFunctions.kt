/*
 * Helpers over Graph: adds that skip what is already present, copies restricted to chosen nodes
 * and edges, reachability searches, and a few Guava graph operations. The copies they return carry
 * no type index.
 */
package com.telralix.cat.bomxray.graph

import com.google.common.graph.Graphs
import com.google.common.graph.Traverser
import java.util.PriorityQueue

/** Add [node] unless it is already present. */
fun <N : Any, E : Any> MutableGraph<N, E>.maybeAddNode(node: N): Boolean =
    !containsNode(node) && addNode(node)

/**
 * Add [edge] from [source] to [target] unless an edge of the same class already joins them.
 * Missing endpoints are added.
 */
fun <N : Any, E : Any> MutableGraph<N, E>.maybeAddEdgeOfType(source: N, target: N, edge: E): Boolean {
    // Both nodes are checked first because Guava's edgesConnecting throws for a node not in the
    // graph; the class match is exact, so an edge of a subclass does not block the add.
    if (containsNode(source) && containsNode(target) &&
        edgesConnecting(source, target).any { it.javaClass == edge.javaClass }) {
        return false
    }
    return addEdge(source, target, edge)
}

/** A copy holding [nodes] and those of [edges] whose endpoints are both among [nodes]. */
fun <N : Any, E : Any> Graph<N, E>.extract(nodes: Sequence<N>, edges: Sequence<E>): MutableGraph<N, E> =
    extract(nodes.asIterable(), edges.asIterable())

/** A copy holding [nodes] and those of [edges] whose endpoints are both among [nodes]. */
fun <N : Any, E : Any> Graph<N, E>.extract(nodes: Iterable<N>, edges: Iterable<E>): MutableGraph<N, E> {
    // Kept under a name because inside the builder block `this` is the builder.
    val source = this
    val result = MutableGraph.create<N, E> {
        directed = source.isDirected
        allowSelfLoops = source.allowsSelfLoops()
        allowParallelEdges = source.allowsParallelEdges()
    }
    // Nodes go in first, so the endpoint test below admits only edges inside the node set.
    nodes.forEach { result.addNode(it) }
    edges.forEach { edge ->
        val endpoints = incidentNodes(edge)
        if (result.containsNode(endpoints.nodeU()) && result.containsNode(endpoints.nodeV())) {
            // nodeU and nodeV keep the original order, so a directed edge keeps its direction.
            result.addEdge(endpoints.nodeU(), endpoints.nodeV(), edge)
        }
    }
    return result
}

/**
 * This graph restricted to [nodes] and [edges], as [extract] does. The receiver is star-projected so
 * that a graph of any type can be narrowed to the node and edge types of the sets.
 */
@Suppress("UNCHECKED_CAST")
fun <N : Any, E : Any> Graph<*, *>.subgraph(nodes: Set<N>, edges: Set<E>): Graph<N, E> =
    (this as Graph<N, E>).extract(nodes, edges)

/** The subgraph induced by [nodes]: those nodes and every edge between them. */
fun <N : Any, E : Any> Graph<N, E>.subgraph(nodes: Set<N>): Graph<N, E> =
    IndexedMutableGraph(Graphs.inducedSubgraph(this, nodes), null)

/** True if [target] can be reached from [source] along edge directions. */
fun <N : Any> Graph<N, *>.isReachable(source: N, target: N): Boolean =
    isReachable(sequenceOf(source), setOf(target))

/**
 * True if any of [targets] can be reached from any of [sources]. Sources absent from the graph
 * reach nothing.
 */
fun <N : Any> Graph<N, *>.isReachable(sources: Sequence<N>, targets: Set<N>): Boolean {
    // Guava rejects a start node that is missing from the graph, so such nodes are dropped; with
    // no starts left the result is false.
    val starts = sources.filter { containsNode(it) }.toList()
    // Start nodes are visited too, so a source that is also a target counts as reachable.
    return Traverser.forGraph(this).breadthFirst(starts).any { it in targets }
}

/**
 * [isReachable], searched best-first: the node with the highest [score] is expanded next, so a
 * score that grows towards the targets finds them early.
 */
fun <N : Any> Graph<N, *>.isReachableAStar(sources: Sequence<N>, targets: Set<N>, score: (N) -> Int): Boolean {
    // Highest score first; with no path cost, this is greedy best-first and may explore every
    // reachable node before it returns false.
    val open = PriorityQueue<N>(compareByDescending(score))
    val seen = HashSet<N>()
    // Marking nodes when they are queued keeps each node in the queue once and drops duplicate
    // sources.
    sources.filter { containsNode(it) && seen.add(it) }.forEach { open.add(it) }
    while (open.isNotEmpty()) {
        val node = open.poll()
        if (node in targets) {
            return true
        }
        successors(node).filter { seen.add(it) }.forEach { open.add(it) }
    }
    return false
}

/**
 * Uses Guava's check, in which self-loops count as cycles.
 */
fun Graph<*, *>.hasCycle(): Boolean = Graphs.hasCycle(this)

/** A copy of this graph with every edge reversed. */
fun <N : Any, E : Any> Graph<N, E>.transpose(): Graph<N, E> =
    IndexedMutableGraph(Graphs.copyOf(Graphs.transpose(this)), null)

/** The nodes reachable from [start], depth first in pre-order. The sequence can be iterated again. */
fun <N : Any> Graph<N, *>.depthFirstIterator(start: N): Sequence<N> =
    Sequence { Traverser.forGraph(this).depthFirstPreOrder(start).iterator() }
