/*
 * Builds the instruction graph for two methods of InstrSample, reads off the merges between
 * local-variable values, runs PruneSpuriousMergesTask and reads them off again. merges drives
 * this: InstructionAnalyzerTask and InstructionGraphBuilderTask fill a graph kept in one
 * TaskAttributes, and localMerges turns each surviving Merged edge into a pair of "opcode slot"
 * strings. Pruning runs in a second TaskManager over the same attributes, so it works on the graph
 * the first run left behind.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.Merged
import com.telralix.cat.bomxray.common.task.Task
import com.telralix.cat.bomxray.common.task.TaskAttributes
import com.telralix.cat.bomxray.common.task.TaskManager
import com.telralix.cat.bomxray.fixtures.InstrSample
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.java.asm.ClassNodeFactory
import com.telralix.cat.bomxray.java.asm.MethodContextFactory
import com.telralix.cat.bomxray.java.asm.skeleton.JavaTypeFactory
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.objectweb.asm.tree.VarInsnNode
import org.springframework.context.annotation.AnnotationConfigApplicationContext

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PruneSpuriousMergesTaskTest {

    private val context = AnnotationConfigApplicationContext("com.telralix.cat.bomxray")
    private val classNode = ClassNodeFactory().create(InstrSample::class.java)

    @AfterAll
    fun close() = context.close()

    /**
     * Each call builds a new TaskManager over the given attributes, so whatever an earlier run
     * stored there stays visible to later tasks.
     */
    private fun run(attributes: TaskAttributes, vararg tasks: Task) =
        TaskManager.Builder().attributes(attributes).apply { tasks.forEach { task(it) } }.build().run()

    /** Merges between local-held values, each as the sorted "opcode slot" of its two stores. */
    private fun localMerges(attributes: TaskAttributes): Set<List<String>> {
        val graph = attributes.require<MutableGraph<NodeEntity, EdgeEntity>>()
        // Both ends of every Merged edge are cast to FrameValue, so a non-frame endpoint would
        // throw here. Only pairs where both ends are local-held are kept. Sorting each pair
        // removes the edge's direction, and the set drops repeats: an int store and a reference
        // store to slot 1 give ["54 1", "58 1"] either way round.
        return graph.types.find<Merged>()
            .map { graph.incidentNodes(it) }
            .map { listOf(it.nodeU() as FrameValue, it.nodeV() as FrameValue) }
            .filter { values -> values.all { it.isLocalHeld() } }
            .map { values ->
                values.map { (it as OperationFrameValue).instruction as VarInsnNode }
                    .map { "${it.opcode} ${it.`var`}" }
                    .sorted()
            }
            .toSet()
    }

    /** The merges of [name] before and after pruning. */
    private fun merges(name: String): Pair<Set<List<String>>, Set<List<String>>> {
        val method = classNode.methods.first { it.name == name }
        // Fresh attributes per method keep the two methods' graphs apart, and the analyzer needs
        // the InstructionsBuilderContext already set.
        val attributes = TaskAttributes().apply { set(InstructionsBuilderContext()) }
        val analyzer = InstructionAnalyzerTask(
            typeFactory = context.getBean(JavaTypeFactory::class.java),
            methodContextFactory = context.getBean(MethodContextFactory::class.java),
            className = classNode.name,
            method = method,
        )
        run(attributes, analyzer, InstructionGraphBuilderTask())
        // The snapshot must be taken before pruning, because pruning edits this same graph in
        // place.
        val before = localMerges(attributes)
        run(attributes, PruneSpuriousMergesTask())
        return before to localMerges(attributes)
    }

    @Test
    fun `a slot reused by an int and then a String is not merged, a loop-carried variable is`() {
        // istore 54, astore 58; flag (slot 0), stored on both paths and read after the join, stays
        val (reusedBefore, reusedAfter) = merges("reusedSlot")
        // A pair such as ["54 0", "54 0"] means two int stores to slot 0, one on each path, merged
        // at the join.
        assertEquals(setOf(listOf("54 0", "54 0"), listOf("54 1", "58 1")), reusedBefore)
        assertEquals(setOf(listOf("54 0", "54 0")), reusedAfter)

        // sum and i around the loop, sum after the try/catch stay; i with e (slot 3) goes
        val (loopBefore, loopAfter) = merges("loopAndCatch")
        val kept = setOf(listOf("54 2", "54 2"), listOf("54 3", "54 3"))
        // Before pruning, the loop method holds the kept pairs plus the int/reference pair on slot
        // 3; pruning must remove exactly that one.
        assertEquals(kept + setOf(listOf("54 3", "58 3")), loopBefore)
        assertEquals(kept, loopAfter)
    }
}
