/*
 * Runs in one pass over the instruction graph after frame values and Merged edges exist.
 * Parameters and load and store instructions are the union-find elements. Each DefUse edge added
 * also unions its two ends, so the roots afterwards name the webs. Numbering then walks
 * parameters, then loads and stores in index order, and hands out a fresh per-slot number the
 * first time a root is seen.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.google.common.collect.HashMultimap
import com.telralix.cat.bomxray.bone.graph.DataTags
import com.telralix.cat.bomxray.bone.graph.DefUse
import com.telralix.cat.bomxray.bone.graph.Merged
import com.telralix.cat.bomxray.common.task.Task
import com.telralix.cat.bomxray.common.task.TaskContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.Tag
import com.telralix.cat.bomxray.graph.tag.tag
import mu.KotlinLogging
import org.objectweb.asm.tree.AbstractInsnNode

/**
 * Connects each definition of a local (a parameter or a *STORE) by a [DefUse] edge to each *LOAD it
 * reaches: directly from the definition of the value the load reads, and tagged [DataTags.MERGE]
 * from the definitions of the values merged with it. Definitions and loads joined by these edges
 * form a web, one variable; each web gets a number, counted per slot from 0 in instruction order,
 * and every parameter, store and load carries it as its [DataTags.DEFINES] or [DataTags.USES] tag.
 */
class DefUseAnalysisTask : Task {

    companion object {
        private val log = KotlinLogging.logger {}
    }

    /**
     * Both are set at the start of run and must be set before any helper below is called.
     */
    private lateinit var graph: MutableGraph<NodeEntity, EdgeEntity>
    private lateinit var instructions: Map<AbstractInsnNode, Instruction>

    /** Union-find parent of each definition and use. */
    private val parents: MutableMap<NodeEntity, NodeEntity> = mutableMapOf()

    override fun run(context: TaskContext) {
        graph = context.attributes.require<MutableGraph<NodeEntity, EdgeEntity>>()
        instructions = context.attributes.require<InstructionsBuilderContext>().instructions

        // Sorted by index, so numbering follows parameter order.
        val parameters = graph.types.find<ParameterFrameValue>().sortedBy { it.index }.toList()
        val loadsAndStores = instructions.values
            .filter { OpcodeHelper.isLoad(it.opcode) || OpcodeHelper.isStore(it.opcode) }
            .sortedBy { it.index }
        (parameters + loadsAndStores).forEach { parents[it] = it }

        // Each Merged edge is stored both ways, so the search in convergesWith ignores edge
        // direction.
        val merges = HashMultimap.create<FrameValue, FrameValue>()
        graph.types.find<Merged>().forEach { edge ->
            val endpoints = graph.incidentNodes(edge)
            val source = endpoints.source() as FrameValue
            val target = endpoints.target() as FrameValue
            merges.put(source, target)
            merges.put(target, source)
        }

        graph.types.find<CopyOperationFrameValue>()
            .filter { OpcodeHelper.isLoad(it.instruction.opcode) }
            .toList()
            .forEach { copy ->
                val use = instructions.getValue(copy.instruction)
                // No direct edge is added when the value read was not put there by a parameter or
                // a local store.
                definitionOf(copy.value)?.let { connect(it, use, DefUse()) }

                convergesWith(copy.value, merges)
                    .filter { it !== copy.value && it.isLocalHeld() && it.slot == use.slot }
                    .forEach { merged -> definitionOf(merged)?.let { connect(it, use, DefUse().tag(DataTags.MERGE)) } }
            }

        // A web is numbered when its first member comes up: parameters first, then by index.
        val webs = mutableMapOf<NodeEntity, Int>()
        // Counters are per slot. If a parameter in slot 1 forms web 0 and an unrelated store to
        // slot 1 starts another web, that store's web is 1, while slot 2 starts again at 0.
        val counters = mutableMapOf<Int, Int>()
        parameters.forEach { parameter ->
            val web = webs.getOrPut(find(parameter)) { nextWeb(counters, parameter.index) }
            parameter.tag(Tag(DataTags.DEFINES.name, "$web"))
        }
        loadsAndStores.forEach { instruction ->
            val web = webs.getOrPut(find(instruction)) { nextWeb(counters, checkNotNull(instruction.slot)) }
            val name = if (OpcodeHelper.isStore(instruction.opcode)) DataTags.DEFINES.name else DataTags.USES.name
            instruction.tag(Tag(name, "$web"))
        }
        log.trace { "Def-use webs: ${webs.size}" }
    }

    /**
     * Returns the slot's current count, starting at 0, then advances it.
     */
    private fun nextWeb(counters: MutableMap<Int, Int>, slot: Int): Int =
        counters.getOrDefault(slot, 0).also { counters[slot] = it + 1 }

    /**
     * The parameter itself, or the store that put the value into its slot; null for any other
     * value.
     */
    private fun definitionOf(value: FrameValue): NodeEntity? = when {
        value is ParameterFrameValue -> value
        // For a local-held operation value, the definition is the instruction that produced it.
        value is OperationFrameValue && value.isLocalHeld() -> instructions.getValue(value.instruction)
        else -> null
    }

    private fun connect(definition: NodeEntity, use: Instruction, edge: DefUse) {
        graph.addEdge(definition, use, edge)
        union(definition, use)
    }

    /**
     * Every value joined to [value] by merges, [value] included: the set a variable is resolved for.
     */
    private fun convergesWith(value: FrameValue, merges: HashMultimap<FrameValue, FrameValue>): Set<FrameValue> {
        val result = mutableSetOf(value)
        val queue = ArrayDeque(listOf(value))
        while (queue.isNotEmpty()) {
            // Only values not seen before are queued.
            merges[queue.removeFirst()].filterTo(queue) { result.add(it) }
        }
        return result
    }

    private fun find(node: NodeEntity): NodeEntity {
        val parent = parents.getValue(node)
        // Path compression: every node visited is pointed straight at the root.
        return if (parent === node) node else find(parent).also { parents[node] = it }
    }

    private fun union(node1: NodeEntity, node2: NodeEntity) {
        // The root of the first set is hung under the root of the second; when both roots are the
        // same node the map is unchanged in effect.
        parents[find(node1)] = find(node2)
    }
}
