/*
 * Finds loops by a depth-first walk over statements and their outgoing control-flow edges, tagging
 * heads, tails and back edges as it goes. positions records which statements are on the current
 * path and at what depth. innermostHeads links each statement to the head of its innermost loop,
 * and each head to the head of its enclosing loop, forming a chain from inner to outer. When the
 * walk leaves a statement, it passes that statement's head to the parent, so a loop grows back
 * along the path. Both maps are cleared at the start of every walk.
 */
package com.telralix.cat.bomxray.bone.graph

import com.telralix.cat.bomxray.bone.statement.BoneStatement
import com.telralix.cat.bomxray.graph.Graph
import com.telralix.cat.bomxray.graph.tag.tag

/**
 * Finds the loops of a statement control-flow graph in one depth-first walk, after Wei et al.,
 * "A New Algorithm for Identifying Loops in Decompilation" (2007). The walk keeps its own stack,
 * so long methods do not overflow the thread's stack. Irreducible loops are found too: a loop
 * entered other than through its head still gets the head the walk met first.
 *
 * Tags are put on the statements and edges themselves, so they show in every graph holding them:
 * each loop head [ControlTags.LOOP_HEAD], each back edge [ControlTags.LOOP_BACKEDGE] and each
 * back edge's source [ControlTags.LOOP_TAIL].
 */
class IterativeLoopIdentifier(private val graph: Graph<BoneStatement, ControlFlowEdge>) {

    /** A statement on the walk's path, with the out-edges still to follow. */
    private class Frame(val statement: BoneStatement, val edges: Iterator<ControlFlowEdge>)

    /** Position on the current path, from 1; 0 once the statement is off the path. */
    private val positions = mutableMapOf<BoneStatement, Int>()

    /** The head of the innermost loop that holds each statement, other than itself. */
    private val innermostHeads = mutableMapOf<BoneStatement, BoneStatement>()

    /**
     * Walks the graph from [entry] and returns each loop member mapped to the head of its
     * innermost loop. A head is a member of its own loop, so it maps to itself.
     */
    fun identifyLoopsIteratively(entry: BoneStatement): Map<BoneStatement, BoneStatement> {
        /**
         * Results of any earlier walk are dropped here, but tags already put on nodes and edges
         * stay.
         */
        positions.clear()
        innermostHeads.clear()
        val heads = mutableSetOf<BoneStatement>()
        val stack = ArrayDeque<Frame>()

        /**
         * Setting the position and pushing the frame together keeps the rule that a positive
         * position means the statement is on the stack.
         */
        fun enter(statement: BoneStatement, position: Int) {
            positions[statement] = position
            stack.addLast(Frame(statement, graph.outEdges(statement).iterator()))
        }

        /**
         * The entry sits at depth 1. Statements that cannot be reached from it are never visited
         * and are absent from the result.
         */
        enter(entry, 1)
        while (stack.isNotEmpty()) {
            val frame = stack.last()
            val current = frame.statement

            if (!frame.edges.hasNext()) {
                // All successors done: leave the path and pass the head on to the parent.
                positions[current] = 0
                stack.removeLast()
                // The child's innermost head, if it has one, also holds the parent; tagHead
                // ignores this when the parent is that head itself.
                stack.lastOrNull()?.let { parent -> tagHead(parent.statement, innermostHeads[current]) }
                continue
            }

            val edge = frame.edges.next()
            // Only one edge is taken per iteration, so a statement's frame stays on the stack
            // until all of its edges are done.
            val successor = graph.incidentNodes(edge).target()
            val position = positions[successor]
            when {
                // Not yet visited
                position == null -> enter(successor, positions.getValue(current) + 1)

                // On the path: a back edge to a loop head
                position > 0 -> {
                    // A successor at depth 2 reached from depth 5 closes a loop: the successor
                    // becomes a head, and the current statement is placed inside it. A self loop
                    // lands here too, and tagHead then records nothing, because the statement is
                    // its own head.
                    successor.tag(ControlTags.LOOP_HEAD)
                    current.tag(ControlTags.LOOP_TAIL)
                    edge.tag(ControlTags.LOOP_BACKEDGE)
                    heads += successor
                    tagHead(current, successor)
                }

                // Visited and off the path: the successor's loop, if still open, holds the current
                // statement as well. If it is closed, the nearest enclosing open loop does.
                else -> {
                    // Walks outward from the successor's head, past loops already closed (position
                    // 0), to the first head still on the path. null means no open loop holds the
                    // successor.
                    var head = innermostHeads[successor]
                    while (head != null && positions.getValue(head) == 0) {
                        head = innermostHeads[head]
                    }
                    tagHead(current, head)
                }
            }
        }

        /**
         * Non-heads keep their innermost head, and every head maps to itself. A head's own entry
         * in innermostHeads, which is its enclosing loop's head, does not appear in the result.
         */
        return innermostHeads.filterKeys { it !in heads } + heads.associateWith { it }
    }

    /**
     * Records that [head] holds [statement], weaving it into the chain of heads already recorded
     * for the statement, which is kept ordered from the innermost (deepest on the path) outwards.
     */
    private fun tagHead(statement: BoneStatement, head: BoneStatement?) {
        // A null head, or a statement that is its own head, records nothing.
        if (head == null || statement == head) {
            return
        }
        // Walks the chain outward from the statement, placing the deeper head (the one with the
        // higher position) first at every step. Example: S links to a head at depth 3 and the new
        // head is at depth 5. Since 3 < 5, S is relinked to the depth-5 head, and the walk goes on
        // to place the depth-3 head after it.
        var inner = statement
        var outer: BoneStatement = head
        while (true) {
            val current = innermostHeads[inner] ?: break
            // The head is already in the chain, so there is nothing to do.
            if (current == outer) {
                return
            }
            if (positions.getValue(current) < positions.getValue(outer)) {
                innermostHeads[inner] = outer
                inner = outer
                outer = current
            } else {
                // The recorded head is deeper than the new one, so the new head belongs further
                // out; keep walking.
                inner = current
            }
        }
        // The end of the chain was reached, so the remaining head is appended as the outermost.
        innermostHeads[inner] = outer
    }
}
