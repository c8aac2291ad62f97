/*
 * Builds a graph of one method's bytecode structure from the InstructionsBuilderContext in the
 * task context, then stores that graph back into the context attributes. run copies the context
 * fields into properties and calls recordMethod, recordInstructions and recordValues in that
 * order, then adds the throws edges that depend on what those passes collected. The order matters
 * because recordInstructions fills throwInstructionsHandled before run reads it, and recordValue
 * sets returnType before recordOperation needs it for return operations. The graph, counter and
 * maps belong to the instance, so a second run on the same instance adds to the same graph.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.codahale.metrics.MetricRegistry
import com.google.common.collect.HashMultimap
import com.google.common.collect.Multimap
import com.telralix.cat.bomxray.bone.BoneExceptionHandler
import com.telralix.cat.bomxray.bone.BoneMethod
import com.telralix.cat.bomxray.bone.LocalVariableMetadata
import com.telralix.cat.bomxray.bone.Parameter
import com.telralix.cat.bomxray.bone.Returns
import com.telralix.cat.bomxray.bone.graph.Consumed
import com.telralix.cat.bomxray.bone.graph.Merged
import com.telralix.cat.bomxray.bone.graph.Produced
import com.telralix.cat.bomxray.bone.graph.StructureTags
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.label.BoneScope
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.common.task.Task
import com.telralix.cat.bomxray.common.task.TaskContext
import com.telralix.cat.bomxray.graph.GraphAttributesAware
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.tag
import com.telralix.cat.bomxray.java.type.JavaType
import mu.KotlinLogging
import org.objectweb.asm.tree.AbstractInsnNode

class InstructionGraphBuilderTask : Task {
    private val graph: MutableGraph<NodeEntity, EdgeEntity> = prototype()

    private lateinit var method: BoneMethod
    private var returnType: FrameValue? = null
    private lateinit var labels: List<BoneLabel>
    private lateinit var localVariableMetadata: Set<LocalVariableMetadata>
    private lateinit var exceptionHandlers: Set<BoneExceptionHandler>
    private lateinit var instructions: Map<AbstractInsnNode, Instruction>
    private lateinit var controlEndpoints: Set<Pair<Instruction, Instruction>>
    private lateinit var exceptionControlEndpoints: Set<Triple<Instruction, Instruction, BoneExceptionHandler>>
    private lateinit var values: Set<FrameValue>
    private lateinit var mergedValues: Multimap<FrameValue, FrameValue>
    private lateinit var operations: List<OperationFrameValue>

    /**
     * Holds each throw instruction seen as a control successor or as the source of an exception
     * control endpoint: false means no handler edge was recorded, true means
     * recordExceptionControlEdge linked it to a handler.
     */
    private val throwInstructionsHandled: MutableMap<ThrowInstruction, Boolean> = mutableMapOf()
    private val instructionExceptionHandlers: HashMultimap<Instruction, BoneExceptionHandler> =
        HashMultimap.create()
    /**
     * Gives control edges sequential order tags (0, 1, 2, ...) in the iteration order of
     * controlEndpoints.
     */
    private var controlCounter: Int = 0

    /**
     * When true, recordOperation also adds Consumed edges from inputs to the instruction and a
     * Produced edge from the instruction to the operation.
     */
    private var includeProducedAndConsumedEdges = false

    private val valueProducers: HashMultimap<FrameValue, Instruction> = HashMultimap.create()
    private val valueConsumers: HashMultimap<FrameValue, Instruction> = HashMultimap.create()

    override fun run(context: TaskContext) {
        with(
            context.attributes.require(InstructionsBuilderContext::class)
        ) {
            // The labels are needed because inside with() the context's same-named properties
            // would otherwise shadow these fields.
            this@InstructionGraphBuilderTask.method = this.method
            this@InstructionGraphBuilderTask.returnType = this.returnType
            this@InstructionGraphBuilderTask.labels = this.labels
            this@InstructionGraphBuilderTask.localVariableMetadata = this.localVariableMetadata
            this@InstructionGraphBuilderTask.exceptionHandlers = this.exceptionHandlers
            this@InstructionGraphBuilderTask.instructions = this.instructions
            this@InstructionGraphBuilderTask.controlEndpoints = this.controlEndpoints
            this@InstructionGraphBuilderTask.exceptionControlEndpoints = this.exceptionControlEndpoints
            this@InstructionGraphBuilderTask.values = this.values
            this@InstructionGraphBuilderTask.mergedValues = this.mergedValues
            this@InstructionGraphBuilderTask.operations = this.operations
        }

        // Metrics are attached only when the graph implementation accepts attributes; otherwise
        // this step is skipped.
        if (graph is GraphAttributesAware) {
            graph.attributes[MetricRegistry::class] = context.metrics
        }

        recordMethod()
        recordInstructions()
        recordValues()

        // A throw still false here was reached by control flow but had no exception endpoint, so
        // it is routed to the exit sentinel.
        throwInstructionsHandled
            .filterValues { !it }
            .keys
            .forEach { instruction ->
                // Throw instructions which weren't explicitly handled.
                graph.addThrowsEdge(instruction, SentinelLabel.EXIT_LABEL)
                    .tag(StructureTags.LABEL_SENTINEL)
            }

        // first() throws NoSuchElementException when no instruction has the handler's label as its
        // block.
        exceptionHandlers.forEach { handler ->
            val handlerInstruction = handler.label
                .let { instructionsOf(it) }
                .first()

            // Add edge from all instructions in the handler's scope to the handler instruction.
            handler.scope.labelsOf()
                .flatMap { instructionsOf(it) }
                .forEach { instruction ->
                    graph.addThrowsEdge(instruction, handlerInstruction)
                }
        }

        // Stored under the MutableGraph type key so later tasks can fetch it without the node and
        // edge type parameters.
        context.attributes.put<MutableGraph<*, *>>(graph)
    }

    /**
     * Scans every instruction for each call, and an instruction belongs to a label when its block
     * equals that label.
     */
    private fun instructionsOf(label: BoneLabel): Sequence<Instruction> {
        return instructions.values
            .asSequence()
            .filter { it.block == label }
    }

    /**
     * Produces the chain method -> ENTRY_LABEL -> first label, and last label -> EXIT_LABEL, plus
     * one index tag per label. labels.last() throws if labels is empty.
     */
    private fun recordMethod() {
        graph.addNode(method)

        // Add all labels ahead of time.
        graph.addNode(SentinelLabel.ENTRY_LABEL)
            .let { graph.addControlEdge(method, SentinelLabel.ENTRY_LABEL) }
            .tag(StructureTags.LABEL_SENTINEL)

        labels.forEachIndexed { index, label ->
            label.tag(StructureTags.index(index))
            graph.addNode(label)

            if (index == 0) {
                graph.addControlEdge(SentinelLabel.ENTRY_LABEL, label)
                    .tag(StructureTags.LABEL_SENTINEL)
            }
        }

        graph.addNode(SentinelLabel.EXIT_LABEL)
            .let { graph.addControlEdge(labels.last(), SentinelLabel.EXIT_LABEL) }
            .tag(StructureTags.LABEL_SENTINEL)

        localVariableMetadata.forEach { recordLocalVariableMetadata(it) }
        exceptionHandlers.forEach { recordExceptionHandler(it) }
    }

    /**
     * filterTo a LinkedHashSet keeps the labels in method order, limited to those the scope
     * contains.
     */
    private fun BoneScope.labelsOf(): Set<BoneLabel> = labels.filterTo(mutableSetOf()) { contains(it) }

    /**
     * A match needs the same slot index and the label inside the metadata's scope, except that
     * ENTRY_LABEL matches any scope, which is how parameters are found. The first match in set
     * iteration order wins.
     */
    private fun findLocalVariableMetadata(label: BoneLabel, index: Int): LocalVariableMetadata? {
        return localVariableMetadata
            .firstOrNull { metadata ->
                metadata.index == index &&
                    (label == SentinelLabel.ENTRY_LABEL || label in metadata.scope)
            }
    }

    /**
     * Returns null for values without a slot. If scope lookup fails and the value's label is a
     * handler label, it falls back to metadata with the same index whose scope equals that
     * handler's scope, for example slot 2 at a handler entry that lies outside every slot-2 scope.
     */
    private fun findLocalVariableMetadata(value: OperationFrameValue): LocalVariableMetadata? {
        value.slot?.let { index ->
            val metadata = findLocalVariableMetadata(value.label, index)
            metadata?.let { return it }

            val exceptionHandler = exceptionHandlers.firstOrNull { it.label == value.label }

            if (exceptionHandler != null) {
                return localVariableMetadata.firstOrNull { it.index == index && it.scope == exceptionHandler.scope }
            }
        }
        return null
    }

    /**
     * Each variable gets a contains edge from the method and one LOCAL-tagged scope edge per label
     * inside its scope.
     */
    private fun recordLocalVariableMetadata(metadata: LocalVariableMetadata) {
        metadata.tag(
            StructureTags.index(metadata.index),
            StructureTags.scope(metadata.scope)
        )
        graph.addNode(metadata)

        graph.addContainsEdge(method, metadata)
        metadata.scope.labelsOf()
            .forEach { label ->
                graph.addScopeEdge(metadata, label)
                    .tag(StructureTags.LOCAL)
            }
    }

    /**
     * A finally lookup ignores the type and matches only the flag, while other lookups need an
     * exact type match. first() throws if no handler in the scope matches.
     */
    private fun findExceptionHandler(type: JavaType, scope: BoneScope, `finally`: Boolean): BoneExceptionHandler {
        return exceptionHandlers
            .first {
                it.scope == scope && (
                    if (`finally`) {
                        it.`finally`
                    } else {
                        it.type == type
                    }
                )
            }
    }

    /**
     * The handler contains its entry label and gets one EXCEPTION-tagged scope edge per label it
     * covers.
     */
    private fun recordExceptionHandler(handler: BoneExceptionHandler) {
        handler.tag(StructureTags.scope(handler.scope), StructureTags.label(handler.label))
        graph.addNode(handler)

        graph.addContainsEdge(handler, handler.label)
        handler.scope.labelsOf()
            .forEach { label ->
                graph.addScopeEdge(handler, label)
                    .tag(StructureTags.EXCEPTION)
            }
    }

    private fun recordInstructions() {
        instructions.values.forEach { recordInstruction(it) }
        // Control endpoints go first, so a throw marked false by recordControlEdge can be set to
        // true by a later exception endpoint.
        controlEndpoints.forEach { (instruction, successor) ->
            recordControlEdge(instruction, successor)
        }
        exceptionControlEndpoints.forEach { (instruction, successor, handler) ->
            recordExceptionControlEdge(instruction, successor, handler)
        }
    }

    /**
     * Every instruction gets index and block tags. Index 0 is also linked from the entry sentinel,
     * and label, jump and return instructions get one extra edge each for their kind.
     */
    private fun recordInstruction(instruction: Instruction) {
        instruction.tag(
            StructureTags.index(instruction.index),
            StructureTags.block(instruction.block)
        )
        graph.addNode(instruction)

        if (instruction.index == 0) {
            graph.addControlEdge(SentinelLabel.ENTRY_LABEL, instruction)
                .tag(StructureTags.LABEL_SENTINEL)
        }

        when (instruction) {
            is LabelInstruction ->
                graph.addCreatesEdge(instruction, instruction.label)
            is JumpInstruction ->
                graph.addControlEdge(instruction, instruction.label)
                    .tag(StructureTags.LABEL_JUMP)
            is ReturnInstruction ->
                graph.addControlEdge(instruction, SentinelLabel.EXIT_LABEL)
                    .tag(StructureTags.LABEL_SENTINEL)
        }
    }

    /**
     * A label instruction also links its own label straight to the successor, tagged LABEL_HEAD,
     * so the label node leads into the code it marks.
     */
    private fun recordControlEdge(instruction: Instruction, successor: Instruction) {
        graph.addControlEdge(instruction, successor)
            .tag(StructureTags.order(controlCounter++))

        when (instruction) {
            is LabelInstruction -> {
                graph.addControlEdge(instruction.label, successor)
                    .tag(StructureTags.LABEL_HEAD)
            }
        }

        // A throw reached by control flow is entered whatever the instruction before it is.
        if (successor is ThrowInstruction) {
            // putIfAbsent leaves an existing true untouched.
            throwInstructionsHandled.putIfAbsent(successor, false)
        }
    }

    /**
     * Every instruction is recorded against the handler, but only a throw instruction gets a
     * throws edge to the handler's label.
     */
    private fun recordExceptionControlEdge(
        instruction: Instruction,
        successor: Instruction,
        handler: BoneExceptionHandler
    ) {
        instructionExceptionHandlers.put(instruction, handler)

        if (instruction is ThrowInstruction) {
            graph.addThrowsEdge(instruction, handler.label)
            throwInstructionsHandled[instruction] = true
        }
    }

    /**
     * Values come before operations because recordOperation needs returnType, which recordValue
     * sets. Each key/value pair of the multimap yields one Merged edge.
     */
    private fun recordValues() {
        values.forEach { recordValue(it) }
        operations.forEach { recordOperation(it) }

        mergedValues.forEach { value, mergedValue ->
            graph.addEdge(value, mergedValue, Merged())
        }
    }

    /**
     * Each value kind is tagged, added and linked to its owner. Any other FrameValue subtype fails
     * with IllegalStateException.
     */
    private fun recordValue(value: FrameValue) {
        when (value) {
            is ParameterFrameValue -> {
                value.tag(StructureTags.index(value.slot))
                graph.addNode(value)

                if (!value.instanceMethod) {
                    value.tag(StructureTags.STATIC)
                }

                // The node is tagged with the slot, but the Parameter edge tag and the metadata
                // lookup use value.index.
                graph.addEdge(value, method, Parameter().apply { tag(StructureTags.index(value.index)) })

                val metadata = findLocalVariableMetadata(SentinelLabel.ENTRY_LABEL, value.index)
                if (metadata != null) {
                    graph.addMetaEdge(value, metadata)
                }
            }
            is ReturnTypeFrameValue -> {
                graph.addNode(value)
                graph.addEdge(value, method, Returns())
                // Fails if returnType is already set, either from the context field copied in run
                // or from an earlier ReturnTypeFrameValue.
                check(returnType == null) { "Duplicate return-type value: $value" }
                returnType = value
            }
            is ExceptionFrameValue -> {
                value.tag(
                    StructureTags.index(value.slot),
                    StructureTags.scope(value.scope)
                )
                graph.addNode(value)

                // Throws NoSuchElementException if no handler matches the value's scope and type
                // or finally flag.
                val handler = findExceptionHandler(value.type, value.scope, value.`finally`)
                graph.addContainsEdge(handler, value)
            }
            else -> error("Unhandled value: $value")
        }
    }

    private fun recordOperation(operation: OperationFrameValue) {
        operation.tag(StructureTags.block(operation.label))
        graph.addNode(operation)

        operation.slot?.let { index ->
            operation.tag(StructureTags.index(index))
        }

        val metadata = findLocalVariableMetadata(operation)
        if (metadata != null) {
            graph.addMetaEdge(operation, metadata)
        }

        // getValue throws if the operation's AbstractInsnNode has no Instruction in the map.
        valueProducers.put(operation, instructions.getValue(operation.instruction))
        operation.values.forEach {
            valueConsumers.put(it, instructions.getValue(operation.instruction))
        }

        val instruction = instructions.getValue(operation.instruction)

        // NOTE: No data edge is added between unary return operations and their return instructions.

        if (operation !is UnaryOperationFrameValue ||
            !OpcodeHelper.isReturnNonVoid(operation.instruction.opcode)
        ) {
            graph.addDataEdge(operation, instruction)
        }

        if (operation is ReturnOperationFrameValue) {
            // Fails with IllegalStateException if no return-type value was set before this return
            // operation.
            val returnValue = returnType ?: error("Missing return-type value")
            graph.addDataEdge(returnValue, operation)
        }

        // Input edges are tagged by operand position, so the second operand's data edge carries
        // index(1).
        operation.values.forEachIndexed { index, value ->
            if (includeProducedAndConsumedEdges) {
                graph.addEdge(value, instruction, Consumed())
            }
            graph.addDataEdge(value, operation)
                .tag(StructureTags.index(index))
        }

        if (includeProducedAndConsumedEdges) {
            graph.addEdge(instruction, operation, Produced())
        }
    }

    companion object {
        private val log = KotlinLogging.logger {}
    }
}
