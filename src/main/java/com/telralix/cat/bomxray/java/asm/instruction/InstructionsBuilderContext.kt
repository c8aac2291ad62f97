/*
 * Holds the mutable state that the instruction-building steps fill in for one method. That state
 * covers the method and its labels, instructions keyed by ASM node, control and exception edge
 * endpoints, exception handlers, local-variable metadata, and frame values with their producers,
 * consumers and merges. init must run first, because it sets the lateinit context, label manager,
 * method and labels that addInstruction and later readers use. Instructions must be added before
 * edges, since the edge methods resolve both nodes through the instructions map. Most add methods
 * only record and log, but addReturnOperation also reads the latest recorded operation.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.google.common.collect.HashMultimap
import com.telralix.cat.bomxray.bone.BoneExceptionHandler
import com.telralix.cat.bomxray.bone.BoneMethod
import com.telralix.cat.bomxray.bone.LocalVariableMetadata
import com.telralix.cat.bomxray.bone.graph.StructureTags
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.label.BoneScope
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.bone.statement.BoneLocation
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.tag
import com.telralix.cat.bomxray.java.asm.MethodContext
import com.telralix.cat.bomxray.java.asm.bone.BoneLabelManager
import com.telralix.cat.bomxray.java.type.JavaType
import mu.KLogger
import mu.KotlinLogging
import org.objectweb.asm.Opcodes
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.FrameNode
import org.objectweb.asm.tree.JumpInsnNode
import org.objectweb.asm.tree.LabelNode
import org.objectweb.asm.tree.LineNumberNode

/**
 * Instruction builder context.
 */
internal class InstructionsBuilderContext {
    /**
     * Shared logger, and the ordering score that puts the entry label first and the exit label
     * last around all instructions.
     */
    companion object {
        val log: KLogger = KotlinLogging.logger {}

        /**
         * Score node for ordering.
         */
        internal fun score(node: NodeEntity): Int = when (node) {
            is Instruction -> node.index + 1
            // Instruction index 0 scores 1, so the entry label's 0 sorts before every instruction.
            // Any other node scores -1 and sorts before even the entry label.
            SentinelLabel.ENTRY_LABEL -> 0
            // Int.MAX_VALUE stays at or above index + 1 for every possible instruction index,
            // which keeps the exit label last.
            SentinelLabel.EXIT_LABEL -> Int.MAX_VALUE
            else -> -1
        }
    }

    /** Method context */
    lateinit var methodContext: MethodContext

    /** Local label manager */
    lateinit var labelManager: BoneLabelManager

    /** Method */
    lateinit var method: BoneMethod

    /** List of labels */
    lateinit var labels: List<BoneLabel>

    /** Number of distinct local variable */
    var maxLocals = -1

    /** Method return type used */
    var returnType: FrameValue? = null

    /** Set of distinct exception-handler instances */
    val exceptionHandlers: MutableSet<BoneExceptionHandler> = LinkedHashSet()

    /**
     * Local-variable metadata in insertion order; an entry equal to one already held is dropped by
     * the set.
     */
    val localVariableMetadata: MutableSet<LocalVariableMetadata> = LinkedHashSet()

    /** Map of instructions by node */
    var instructions: MutableMap<AbstractInsnNode, Instruction> = LinkedHashMap()

    /** Set of control edge endpoints */
    val controlEndpoints: MutableSet<Pair<Instruction, Instruction>> = LinkedHashSet()

    /** Set of exception control edge endpoints */
    val exceptionControlEndpoints: MutableSet<Triple<Instruction, Instruction, BoneExceptionHandler>> =
        LinkedHashSet()

    /** Map of instruction to matching/active exception-handler(s) */
    val instructionExceptionHandlers: HashMultimap<Instruction, BoneExceptionHandler> =
        HashMultimap.create()

    /**
     * Flag per throw instruction, kept in insertion order; this class only declares the map and
     * leaves filling it to other steps.
     */
    val throwInstructionsHandled: MutableMap<ThrowInstruction, Boolean> = LinkedHashMap()

    /** Frame values */
    val values: MutableSet<FrameValue> = LinkedHashSet()

    /** Frame operations */
    val operations: MutableList<OperationFrameValue> = ArrayList()

    /** Map of frame-values to their producer instructions */
    val valueProducers: HashMultimap<FrameValue, Instruction> = HashMultimap.create()

    /** Map of frame-values to their consumer instructions */
    val valueConsumers: HashMultimap<FrameValue, Instruction> = HashMultimap.create()

    /** Map of frame-values to the values merged with them */
    val mergedValues: HashMultimap<FrameValue, FrameValue> = HashMultimap.create()

    //
    // Namespace: Init
    //

    fun init(context: MethodContext, labelManager: BoneLabelManager) {
        // Must be called before any other method: reading a lateinit field before it is set throws
        // UninitializedPropertyAccessException.
        log.trace { "Init" }

        this.methodContext = context
        this.labelManager = labelManager

        // The method is built from the context's declaring class, name, parameters and return
        // type. Staticness is kept as a tag rather than as a constructor argument.
        this.method = BoneMethod(
            context.declaringClass, // owner
            context.method.name, // name
            context.parameters, // parameters
            context.returns // returns
        )

        if (context.isStatic) {
            method.tag(StructureTags.STATIC)
        }

        this.labels = labelManager.order
    }

    //
    // Namespace: [BoneExceptionHandler]
    //

    /**
     * Add exception-handler to method.
     */
    fun addExceptionHandler(
        type: JavaType,
        label: BoneLabel,
        scope: BoneScope,
        isFinally: Boolean
    ): BoneExceptionHandler {
        // Finally handlers carry the FINALLY tag as well as the isFinally flag, so they can also
        // be found by tag in the graph.
        val handler = BoneExceptionHandler(type, label, scope, isFinally)
        if (isFinally) {
            handler.tag(StructureTags.FINALLY)
        }
        log.trace { "Add exception-handler: $handler" }
        // If an equal handler is already held, the set keeps the old one, yet this new instance is
        // still returned.
        exceptionHandlers.add(handler)
        return handler
    }

    //
    // Namespace: [LocalVariableMetadata]
    //

    fun addLocalVariableMetadata(
        name: String,
        type: JavaType,
        scope: BoneScope,
        index: Int
    ): LocalVariableMetadata {
        // As with handlers, an equal entry already in the set is kept, and this new instance is
        // returned anyway.
        val metadata = LocalVariableMetadata(name, type, scope, index)
        log.trace { "Add local-variable: $metadata" }
        localVariableMetadata.add(metadata)
        return metadata
    }

    //
    // Namespace: [Instruction]
    //

    /**
     * Add instruction from node.
     */
    fun addInstruction(node: AbstractInsnNode, index: Int, block: BoneLabel): Instruction {
        // LabelNode, LineNumberNode and FrameNode are ASM pseudo-instructions with opcode -1, so
        // they are matched by type before any opcode test.
        val instruction = when (node) {
            is LabelNode ->
                LabelInstruction(
                    node,
                    index,
                    block,
                    labelManager[node.label]
                )

            is LineNumberNode -> {
                // The line number is tied to the bone label of its start label, resolved through
                // the label manager in the same way as jump targets.
                val location = BoneLocation(
                    node.line,
                    labelManager[node.start],
                )
                LocationInstruction(
                    node,
                    index,
                    block,
                    location,
                )
            }

            is FrameNode ->
                FrameInstruction(node, index, block)

            is JumpInsnNode ->
                JumpInstruction(
                    node,
                    index,
                    block,
                    labelManager[node.label]
                )

            else -> when {
                // Return opcodes are checked before ATHROW; any other opcode becomes a plain
                // Instruction with no special subtype.
                OpcodeHelper.isReturn(node.opcode) ->
                    ReturnInstruction(node, index, block)

                node.opcode == Opcodes.ATHROW ->
                    ThrowInstruction(node, index, block)

                else ->
                    Instruction(node, index, block)
            }
        }
        log.trace { "Add instruction: $instruction" }
        // A node added twice replaces its earlier instruction, so edges recorded before that still
        // point at the old object.
        instructions[node] = instruction
        return instruction
    }

    //
    // Namespace: [Edge]
    //

    /**
     * Add control edge between two instructions.
     */
    fun addControlEdge(instruction: AbstractInsnNode, successor: AbstractInsnNode) {
        // getValue throws NoSuchElementException if either node was not first added through
        // addInstruction; a repeated pair is stored once.
        val endpoints = instructions.getValue(instruction) to instructions.getValue(successor)
        log.trace { "Add control endpoints: $endpoints" }
        controlEndpoints.add(endpoints)
    }

    /**
     * Add exception control edge between two instructions and an exception-handler.
     */
    fun addExceptionControlEdge(
        instruction: AbstractInsnNode,
        successor: AbstractInsnNode,
        handler: BoneExceptionHandler
    ) {
        // Same lookup rule as control edges. The handler is part of the stored triple, so one pair
        // of instructions may carry several handlers.
        val endpoints = Triple(instructions.getValue(instruction), instructions.getValue(successor), handler)
        log.trace { "Add exception-control endpoints: $endpoints" }
        exceptionControlEndpoints.add(endpoints)
    }

    //
    // Namespace: [FrameValue]
    //

    /**
     * Add frame value.
     */
    fun addValue(value: FrameValue): FrameValue {
        // Values keep insertion order; adding an equal value again leaves the set unchanged but
        // still returns the argument.
        log.trace { "Add value: $value" }
        values.add(value)
        return value
    }

    /**
     * Add frame operation.
     */
    fun addOperation(operation: OperationFrameValue): OperationFrameValue {
        // Operations are a list, so duplicates are kept and the order follows call order, which
        // addReturnOperation depends on.
        log.trace { "Add operation: $operation" }
        operations.add(operation)
        return operation
    }

    /**
     * Add return.
     *
     * @throws IllegalStateException
     *  Thrown when the last operation is not a unary-operation or the return opcode does not return a value.
     */
    fun addReturnOperation(operation: ReturnOperationFrameValue) {
        // The value being returned must be the most recent operation. An empty list makes last()
        // throw NoSuchElementException before the check runs.
        val value = operations.last()
        // Passes only when that last operation is a UnaryOperationFrameValue and
        // OpcodeHelper.isReturnNonVoid accepts the opcode; otherwise check throws
        // IllegalStateException.
        check(value is UnaryOperationFrameValue && OpcodeHelper.isReturnNonVoid(operation.instruction.opcode)) {
            "Mismatched return-operation not paired with unary-operation with non-valid *RETURN opcode"
        }
        log.trace { "Add return-operation: $operation" }
        // The argument itself is not stored. A new return operation is built from its fields, with
        // the last operation as its value, which links the return to the value it hands back.
        operations.add(
            ReturnOperationFrameValue(
                operation.instruction, operation.label,
                operation.type, value, operation.expected
            )
        )
    }

    /**
     * Merge value with another.
     */
    fun mergeValue(value1: FrameValue, value2: FrameValue) {
        log.trace { "Merge values: $value1 with: $value2" }
        // Recorded in one direction only, keyed by value1, so looking up value2 does not find
        // value1; a repeated pair is stored once.
        mergedValues.put(value1, value2)
    }
}
