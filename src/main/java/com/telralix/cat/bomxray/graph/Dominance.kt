/*
 * Computes the immediate dominators of the nodes reachable from a root and turns them into a tree
 * graph. The dominator map is computed once, on first use, so a later change to the graph is not
 * reflected.
 */
package com.telralix.cat.bomxray.graph

import com.google.common.graph.Traverser

/** The dominance relation of this graph from [root]. */
fun <N : Any> Graph<N, *>.dominance(root: N): Dominance<N> = Dominance(this, root)

/**
 * Dominators of the nodes reachable from [root]: a node d dominates n when every path from the
 * root to n passes through d. Computed iteratively with the algorithm of Cooper, Harvey and
 * Kennedy, "A Simple, Fast Dominance Algorithm".
 */
class Dominance<N : Any>(private val graph: Graph<N, *>, val root: N) {

    /** The immediate dominator of each reachable node; the root maps to itself. */
    private val immediateDominators: Map<N, N> by lazy { compute() }

    /**
     * A tree over the reachable nodes with an edge from each node's immediate dominator to the
     * node, or, when [invert] is set, from the node to its immediate dominator, so that the root is
     * reachable from every node.
     */
    fun dominatorTree(invert: Boolean): Graph<N, *> {
        val tree = MutableGraph.create<N, DominatorTreeEdge> { directed = true }
        immediateDominators.forEach { (node, dominator) ->
            tree.addNode(node)
            // Only the root maps to itself, so it is the one node without a tree edge to its
            // dominator.
            if (node != dominator) {
                if (invert) {
                    tree.addEdge(node, dominator, DominatorTreeEdge())
                } else {
                    tree.addEdge(dominator, node, DominatorTreeEdge())
                }
            }
        }
        return tree
    }

    private fun compute(): Map<N, N> {
        // Nodes the root cannot reach never appear, so they get no dominator.
        val postOrder = Traverser.forGraph(graph).depthFirstPostOrder(root).toList()
        val postIndex = HashMap<N, Int>().apply { postOrder.forEachIndexed { index, node -> put(node, index) } }
        val idom = HashMap<N, N>().apply { put(root, root) }

        // Walks both nodes up the dominator chain, always moving the one with the lower postorder
        // index, since a dominator finishes later in the walk; the two meet at the nearest common
        // dominator.
        fun intersect(first: N, second: N): N {
            var finger1 = first
            var finger2 = second
            while (finger1 != finger2) {
                while (postIndex.getValue(finger1) < postIndex.getValue(finger2)) finger1 = idom.getValue(finger1)
                while (postIndex.getValue(finger2) < postIndex.getValue(finger1)) finger2 = idom.getValue(finger2)
            }
            return finger1
        }

        // Every node comes after some predecessor in reverse postorder, so an acyclic graph is
        // settled in the first pass and confirmed in the second.
        val reversePostOrder = postOrder.asReversed().filter { it != root }
        var changed = true
        while (changed) {
            changed = false
            for (node in reversePostOrder) {
                // Only predecessors already processed (and so reachable) take part.
                var newIdom: N? = null
                for (predecessor in graph.predecessors(node)) {
                    if (predecessor !in idom) continue
                    // E.g. for r→a, r→b, a→c, b→c with postorder c, a, b, r, intersecting a and b
                    // climbs both up to r, so r becomes c's immediate dominator.
                    newIdom = if (newIdom == null) predecessor else intersect(predecessor, newIdom)
                }
                if (newIdom != null && idom[node] != newIdom) {
                    idom[node] = newIdom
                    changed = true
                }
            }
        }
        // The map is keyed in reverse postorder, so the tree is built starting from the root.
        return postOrder.asReversed().associateWith { idom.getValue(it) }
    }

    /** An edge of the dominator tree. */
    class DominatorTreeEdge
}
