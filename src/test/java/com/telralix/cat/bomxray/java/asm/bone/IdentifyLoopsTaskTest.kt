/*
 * Checks the loop tags that IdentifyLoopsTask leaves on bone bodies: loop heads, loop tails, and
 * back edges from a tail to its head, each reported by block index. loopsOf builds a body from the
 * shared context and reads the three back from statement and edge tags.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.graph.ControlFlowEdge
import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.bone.statement.BoneStatement
import com.telralix.cat.bomxray.fixtures.BoneLoops
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.tag.Tag
import com.telralix.cat.bomxray.graph.tag.hasTag
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.springframework.context.annotation.AnnotationConfigApplicationContext

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class IdentifyLoopsTaskTest {
    private val context = AnnotationConfigApplicationContext("com.telralix.cat.bomxray")

    @AfterAll
    fun close() = context.close()

    /** The blocks of the loop heads, of the loop tails, and the (tail, head) block pairs of the back edges. */
    private fun loopsOf(name: String): Triple<List<Int>, List<Int>, List<Pair<Int, Int>>> {
        val body = context.bodyOf(BoneLoops::class.java, name)
        fun blocks(tag: Tag) =
            body.statements.filter { it.hasTag(tag) }.map { it.block!!.index }
        // Each back edge is reduced to the blocks of its source, the tail, and its target, the
        // head.
        val backEdges = body.graph.types.find<ControlFlowEdge>().filter { it.hasTag(ControlTags.LOOP_BACKEDGE) }.map {
            val ends = body.graph.incidentNodes(it)
            (ends.source() as BoneStatement).block!!.index to (ends.target() as BoneStatement).block!!.index
        }
        return Triple(blocks(ControlTags.LOOP_HEAD), blocks(ControlTags.LOOP_TAIL), backEdges.toList())
    }

    @Test
    fun `nested loops give both heads, each with the tail that jumps back to it`() {
        // L3: outer condition, L5: inner condition; L7 and L8 end the inner and outer bodies with a goto.
        val (heads, tails, backEdges) = loopsOf("nested")
        assertEquals(listOf(3, 5), heads)
        assertEquals(listOf(7, 8), tails)
        // Back edges are compared as sets, since the graph gives them in no fixed order here.
        assertEquals(setOf(7 to 5, 8 to 3), backEdges.toSet())
    }

    @Test
    fun `a loop-free method with a branch has no loop tags`() {
        // A branch alone forms no loop: no head, no tail, no back edge.
        assertEquals(Triple(emptyList<Int>(), emptyList<Int>(), emptyList<Pair<Int, Int>>()), loopsOf("straight"))
    }

    @Test
    fun `a do-while loops on its body and a labelled continue closes no loop of its own`() {
        // L2: do body, back from the condition at L3; L5/L7: outer/inner for conditions; the continue at L9 jumps
        // forward to the outer increment at L12, whose goto is the outer back edge.
        val (heads, tails, backEdges) = loopsOf("doAndContinue")
        assertEquals(listOf(2, 5, 7), heads)
        assertEquals(listOf(3, 11, 12), tails)
        // Three back edges, none from the continue at L9.
        assertEquals(setOf(3 to 2, 11 to 7, 12 to 5), backEdges.toSet())
    }
}
