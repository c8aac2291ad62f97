/*
 * Drops Merged edges between slot-held values whose lifetimes never overlap. run pulls the graph
 * and the instruction map from the task attributes, then, for each Merged edge whose two ends pass
 * isLocalHeld, tests whether a load of either value lies among the instructions reachedFrom finds
 * for the other. reachedFrom walks ControlFlowEdges breadth-first and caches each result in
 * reached. A pair that fails both tests loses its graph edge and is removed from the builder
 * context's mergedValues.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.ControlFlowEdge
import com.telralix.cat.bomxray.bone.graph.Data
import com.telralix.cat.bomxray.bone.graph.Merged
import com.telralix.cat.bomxray.common.task.Task
import com.telralix.cat.bomxray.common.task.TaskContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.traverseOut
import mu.KotlinLogging
import org.objectweb.asm.tree.AbstractInsnNode

/**
 * True for a value held in a local slot: a parameter, or the copy a *STORE puts into its slot.
 */
internal fun FrameValue.isLocalHeld(): Boolean =
    this is ParameterFrameValue ||
        (this is CopyOperationFrameValue && OpcodeHelper.isStore(instruction.opcode))

/**
 * The analyzer records a merge for every local that differs at a join, live there or not, so two
 * variables that only share a slot would end up as one. This removes each [Merged] edge between
 * local-held values when neither value's definition reaches a load of the other value without
 * passing another store to the slot. Merges of stack values are always live and kept.
 */
class PruneSpuriousMergesTask : Task {

    companion object {
        private val log = KotlinLogging.logger {}
    }

    // These are assigned at the top of run and read by usesOf, reachedFrom and successorsOf, which
    // therefore only work once run has started.
    private lateinit var graph: MutableGraph<NodeEntity, EdgeEntity>
    private lateinit var instructions: Map<AbstractInsnNode, Instruction>
    private lateinit var firstInstruction: Instruction

    /** Instructions reached from a definition, keyed by the definition. */
    private val reached: MutableMap<FrameValue, Set<Instruction>> = mutableMapOf()

    override fun run(context: TaskContext) {
        val builderContext = context.attributes.require<InstructionsBuilderContext>()
        graph = context.attributes.require<MutableGraph<NodeEntity, EdgeEntity>>()
        instructions = builderContext.instructions
        firstInstruction = instructions.values.first { it.index == 0 }

        // The Merged edges are copied into a list first because removeEdge runs inside the loop.
        graph.types.find<Merged>().toList().forEach { edge ->
            val endpoints = graph.incidentNodes(edge)
            val value1 = endpoints.source() as FrameValue
            val value2 = endpoints.target() as FrameValue

            // A merge involving a stack value, or any value not held in a slot such as a
            // ReturnTypeFrameValue, is left untouched.
            if (value1.isLocalHeld() && value2.isLocalHeld()) {
                // Example in straight-line code: ISTORE 1 at index 3 defines A and ISTORE 1 at
                // index 7 defines B, while ILOAD 1 at 5 reads A and ILOAD 1 at 9 reads B; A's walk
                // stops at 7 and B's walk starts at 8, so neither reaches the other's load and the
                // merge is pruned.
                val live = usesOf(value1).any { it in reachedFrom(value2) } ||
                    usesOf(value2).any { it in reachedFrom(value1) }

                if (!live) {
                    log.trace { "Prune merge: $value1 with: $value2" }
                    graph.removeEdge(edge)
                    builderContext.mergedValues.remove(value1, value2)
                }
            }
        }
    }

    /**
     * The loads that read [value] from its slot.
     */
    private fun usesOf(value: FrameValue): Set<Instruction> =
        graph.traverseOut(Data::class, CopyOperationFrameValue::class, value)
            .filter { OpcodeHelper.isLoad(it.instruction.opcode) }
            .mapTo(mutableSetOf()) { instructions.getValue(it.instruction) }

    /**
     * The instructions control flow reaches from the definition of [value] before another store to
     * its slot. A parameter is defined before the first instruction, a store copy by its store.
     */
    private fun reachedFrom(value: FrameValue): Set<Instruction> = reached.getOrPut(value) {
        val slot = checkNotNull(value.slot)
        val queue = ArrayDeque<Instruction>()
        // A store copy starts from the successors of its own store, so that store does not end the
        // walk at once; a parameter starts at the first instruction.
        if (value is OperationFrameValue) {
            queue.addAll(successorsOf(instructions.getValue(value.instruction)))
        } else {
            queue.add(firstInstruction)
        }

        val result = mutableSetOf<Instruction>()
        // add returns false on a revisit, so each instruction is expanded at most once and loops
        // terminate; the store that ends a path still stays in the result.
        while (queue.isNotEmpty()) {
            val instruction = queue.removeFirst()
            // A store to the slot ends the value's life on this path.
            if (result.add(instruction) && !(OpcodeHelper.isStore(instruction.opcode) && instruction.slot == slot)) {
                queue.addAll(successorsOf(instruction))
            }
        }
        result
    }

    private fun successorsOf(instruction: Instruction): Sequence<Instruction> =
        graph.traverseOut(ControlFlowEdge::class, Instruction::class, instruction)
}
