/*
 * Names slot-carrying operation values in two phases. First, a fixed-point loop copies metadata to
 * every still-unnamed value from a neighbour of the same slot. It reads the graph live, so a value
 * named earlier in a round can name later ones in that round. Then stores still left unnamed are
 * matched by slot and scope start against the label that follows them.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.LocalVariableMetadata
import com.telralix.cat.bomxray.bone.graph.Data
import com.telralix.cat.bomxray.bone.graph.Merged
import com.telralix.cat.bomxray.bone.graph.Meta
import com.telralix.cat.bomxray.common.task.Task
import com.telralix.cat.bomxray.common.task.TaskContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.traverseOut
import mu.KotlinLogging

/**
 * The builder gives a slot value the [Meta] edge to its [LocalVariableMetadata] only when the value's
 * label lies in the variable's scope. A compiler starts that scope after the initialising store,
 * so the store would stay unnamed. This passes the metadata on from value to value of the same
 * slot along [Data] and [Merged] edges, and then gives a store still without metadata the variable
 * whose scope starts at the label right after it.
 */
class ConnectLocalVariableMetadataTask : Task {

    companion object {
        private val log = KotlinLogging.logger {}
    }

    override fun run(context: TaskContext) {
        val builderContext = context.attributes.require<InstructionsBuilderContext>()
        val graph = context.attributes.require<MutableGraph<NodeEntity, EdgeEntity>>()

        // Only metadata whose index equals the value's slot counts, so a neighbour named for
        // another local is ignored.
        fun metadataOf(value: FrameValue): LocalVariableMetadata? =
            graph.traverseOut(Meta::class, LocalVariableMetadata::class, value)
                .firstOrNull { it.index == value.slot }

        // Values without a slot are never named; the list is fixed once and rescanned every round.
        val values = graph.types.find<OperationFrameValue>().filter { it.slot != null }.toList()

        // Each round names at least one more value, so this ends.
        do {
            var changed = false
            // Edges are followed in both directions, and the first neighbour with metadata wins;
            // for example, an unnamed ISTORE to slot 2 joined by Data to a named ILOAD of slot 2
            // takes that load's variable.
            values.filter { graph.traverseOut(Meta::class, it).none() }.forEach { value ->
                val metadata = graph.incidentEdges(value)
                    .asSequence()
                    .filter { it is Data || it is Merged }
                    .map { graph.incidentNodes(it).adjacentNode(value) }
                    .filter { (it is OperationFrameValue || it is ParameterFrameValue) && (it as FrameValue).slot == value.slot }
                    .firstNotNullOfOrNull { metadataOf(it as FrameValue) }

                if (metadata != null) {
                    log.trace { "Connect: $value to: $metadata" }
                    graph.addMetaEdge(value, metadata)
                    changed = true
                }
            }
        } while (changed)

        values
            .filter { OpcodeHelper.isStore(it.instruction.opcode) }
            .filter { graph.traverseOut(Meta::class, it).none() }
            .forEach { value ->
                val next = builderContext.labels.firstOrNull { it.index > value.label.index } ?: return@forEach
                builderContext.localVariableMetadata
                    .firstOrNull { it.index == value.slot && it.scope.start == next }
                    ?.let { metadata ->
                        log.trace { "Connect store: $value to: $metadata" }
                        graph.addMetaEdge(value, metadata)
                    }
            }
    }
}
