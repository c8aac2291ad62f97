/*
 * Answers queries about one method's graph of instructions, frame values, labels, exception
 * handlers and the edges between them. Typed node collections are looked up in the graph's type
 * index on first access and held in lazy properties. Lookups map ASM instruction nodes to graph
 * instructions, follow Throws and Meta edges to handlers and local-variable metadata, and group
 * values joined by Merged edges into connected sets. The describe overloads render nodes for logs,
 * and labels inside ASM instructions are resolved by name.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.BoneExceptionHandler
import com.telralix.cat.bomxray.bone.BoneMethod
import com.telralix.cat.bomxray.bone.LocalVariableMetadata
import com.telralix.cat.bomxray.bone.graph.ControlFlowEdge
import com.telralix.cat.bomxray.bone.graph.Data
import com.telralix.cat.bomxray.bone.graph.Merged
import com.telralix.cat.bomxray.bone.graph.Meta
import com.telralix.cat.bomxray.bone.graph.Throws
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.graph.ConnectivityInspector
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.traverseOut
import com.telralix.cat.bomxray.graph.index.TypeIndex
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.java.asm.DiagnosticHelper

import mu.KotlinLogging

import org.objectweb.asm.tree.AbstractInsnNode

class Instructions(val graph: MutableGraph<NodeEntity, EdgeEntity>) {

    companion object {
        private val log = KotlinLogging.logger { }
    }

    private val types: TypeIndex<NodeEntity, EdgeEntity> = graph.types

    /**
     * Takes the first BoneMethod node in the graph and throws NoSuchElementException if there is
     * none.
     */
    val method: BoneMethod by lazy { types.find<BoneMethod>().first() }

    /**
     * Sorted by index so callers iterate parameters in slot order.
     */
    val parameters: Sequence<ParameterFrameValue> by lazy {
        types
            .find<ParameterFrameValue>()
            .sortedBy { it.index }
    }

    val operationValues: Sequence<OperationFrameValue> by lazy { types.find<OperationFrameValue>() }

    val returns: ReturnTypeFrameValue by lazy { types.find<ReturnTypeFrameValue>().first() }

    @Suppress("MemberVisibilityCanBePrivate")
    val localVariables: Sequence<LocalVariableMetadata> by lazy { types.find<LocalVariableMetadata>() }

    val exceptionHandlers: Sequence<BoneExceptionHandler> by lazy { types.find<BoneExceptionHandler>() }

    val labels: Sequence<BoneLabel> by lazy {
        types.find<BoneLabel>().sortedBy { it.index }
    }

    @Suppress("MemberVisibilityCanBePrivate")
    val headLabel: BoneLabel by lazy {
        labels.first { it != SentinelLabel.ENTRY_LABEL }
    }

    /**
     * If two labels share a name, associateBy keeps the later one.
     */
    private val namedLabels: Map<String, BoneLabel> by lazy {
        labels.associateBy { it.name }
    }

    val instructions: Sequence<Instruction> by lazy { types.find<Instruction>().sortedBy { it.index } }

    @Suppress("MemberVisibilityCanBePrivate")
    val values: Sequence<FrameValue> by lazy { types.find<FrameValue>() }

    @Suppress("MemberVisibilityCanBePrivate")
    val data: Sequence<Data> by lazy { types.find<Data>() }

    @Suppress("MemberVisibilityCanBePrivate")
    val controlFlowEdges: Sequence<ControlFlowEdge> by lazy { types.find<ControlFlowEdge>() }

    /**
     * A name with no matching label renders as "null", because toString on a null Kotlin reference
     * returns that text.
     */
    val diagnosticHelper = DiagnosticHelper { namedLabels[it.toString()].toString() }

    /**
     * Queries the type index on every call instead of filtering the cached instructions, and
     * returns the block's instructions in index order.
     */
    fun instructionsOf(label: BoneLabel): Sequence<Instruction> {
        return types
            .find<Instruction>()
            .filter { it.block == label }
            .sortedBy { it.index }
    }

    /**
     * Linear scan; throws NoSuchElementException when no graph instruction wraps the given node.
     */
    fun instructionOf(instruction: AbstractInsnNode): Instruction {
        return instructions.first { it.instruction == instruction }
    }

    /**
     * Follows Throws edges to labels and skips sentinel labels. The return inside also exits the
     * function with the handler for the first real label, and first throws if no handler owns that
     * label.
     */
    fun exceptionHandlerOf(instruction: Instruction): BoneExceptionHandler? {
        graph.traverseOut(Throws::class, BoneLabel::class, instruction).firstOrNull {
            it !is SentinelLabel
        }?.also { label ->
            return exceptionHandlers.first { it.label == label }
        }

        return null
    }

    fun exceptionHandlerOf(instruction: AbstractInsnNode): BoneExceptionHandler? {
        return exceptionHandlerOf(instructionOf(instruction))
    }

    fun localVariableMetadataOf(value: FrameValue): LocalVariableMetadata? {
        return graph.traverseOut(Meta::class, LocalVariableMetadata::class, value).firstOrNull()
    }

    /**
     * Every parameter is treated as defined at the head label, while operation and exception
     * values carry their own label.
     */
    fun labelOf(value: FrameValue): BoneLabel {
        return when (value) {
            is ParameterFrameValue -> headLabel
            is OperationFrameValue -> value.label
            is ExceptionFrameValue -> value.handler
            else -> throw IllegalStateException("Unable to determine label for value: $value")
        }
    }

    /**
     * Values that touch no Merged edge get an empty set without the connectivity subgraph being
     * built.
     */
    fun mergedConvergesWith(value: FrameValue): Set<FrameValue> {
        if(!mergedNodes.contains(value)) {
            log.trace { "No merge for $value" }
            return setOf()
        }

        val mergedValues = mergedValueConnectivity.connectedSetOf(value)
        if(log.isTraceEnabled) {
            log.trace { "Merge: $value converges with ${mergedValues.size} other merged values:" }
            mergedValues.forEach { log.trace { "  $it" } }
        }

        return mergedValues
    }

    /**
     * Frame values at either end of a [Merged] edge.
     */
    private val mergedNodes: Set<FrameValue> by lazy {
        // Both endpoints are cast to FrameValue, so a Merged edge that touches any other node type
        // fails with ClassCastException.
        val result = mutableSetOf<FrameValue>()
        graph.types.find<Merged>().forEach { edge ->
            val endpoints = graph.incidentNodes(edge)
            result.add(endpoints.nodeU() as FrameValue)
            result.add(endpoints.nodeV() as FrameValue)
        }

        result
    }

    /**
     * Copies only the Merged edges into a separate graph, so connectivity is computed among merged
     * values alone and ignores every other edge kind.
     */
    private val mergedValueConnectivity: ConnectivityInspector<FrameValue, Merged> by lazy {
        val subgraph =
            MutableGraph.create<FrameValue, Merged> {
                directed = true
                allowSelfLoops = false
                allowParallelEdges = false
            }

        // Nodes are added first so that addEdge finds both endpoints already present.
        mergedNodes.forEach(subgraph::addNode)

        graph.types.find<Merged>().forEach { edge ->
            val endpoints = graph.incidentNodes(edge)
            val source = endpoints.nodeU() as FrameValue
            val target = endpoints.nodeV() as FrameValue
            subgraph.addEdge(source, target, edge)
        }

        ConnectivityInspector(subgraph)
    }

    fun describe(label: BoneLabel): String {
        return if (label is SentinelLabel) {
            label.toString()
        } else {
            "$label (${label.name})"
        }
    }


    /**
     * The when branches smart-cast node, so each branch calls the matching overload.
     * OperationFrameValue is tested before FrameValue so that operations get the detailed form.
     */
    fun describe(node: NodeEntity): String {
        return when (node) {
            is Instruction -> describe(node)
            is OperationFrameValue -> describe(node)
            is FrameValue -> describe(node)
            else -> node.toString()
        }
    }

    fun describe(edge: EdgeEntity): String {
        return edge.toString()
    }

    fun describe(instruction: Instruction): String {
        return "[${instruction.index}] " + ToStringBuilder
            .create(instruction::class)
            .add(diagnosticHelper.describe(instruction.instruction))
            .toString()
    }

    fun describe(operation: OperationFrameValue): String {
        val buff = ToStringBuilder
            .create(operation::class)
            .add(diagnosticHelper.describe(operation.instruction))
        // An operation with no input values leaves out the values field, so its output is shorter.
        if (operation.values.isNotEmpty()) {
            buff.add("values", describe(operation.values))
        }
        return buff.build()
    }

    fun describe(value: FrameValue): String {
        return when (value) {
            is OperationFrameValue -> describe(value)
            else -> value.toString()
        }
    }

    /**
     * Each element goes through describe(FrameValue), so nested operations are expanded
     * recursively.
     */
    fun describe(values: List<FrameValue>): String {
        return values.joinToString(", ", transform = this::describe)
    }
}
