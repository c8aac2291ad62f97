/*
 * Collects what the instruction transform learns about one method: statements in blocks keyed by
 * label, parameters, variables and their metadata, exception handlers, and every value reachable
 * from a statement. addStatement files each statement under its label and walks its operands into
 * values. The next-statement lookups follow label index, not map order, so control passes over
 * empty blocks to the next non-empty one.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.BoneExceptionHandler
import com.telralix.cat.bomxray.bone.BoneMethod
import com.telralix.cat.bomxray.bone.LocalVariableMetadata
import com.telralix.cat.bomxray.bone.expression.BoneExpression
import com.telralix.cat.bomxray.bone.expression.StandardInvokeExpression
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.statement.BoneLocation
import com.telralix.cat.bomxray.bone.statement.BoneStatement
import com.telralix.cat.bomxray.bone.value.BoneValue
import com.telralix.cat.bomxray.bone.variable.BoneVariable
import com.telralix.cat.bomxray.bone.variable.TemporaryVariable
import com.telralix.cat.bomxray.java.asm.instruction.Instructions

/**
 * Bones builder context: what the transform of one method's [instructions] collects for the bone graph.
 *
 * Statements are kept per labelled [Block]; [statements] stays empty until [BoneGraphBuilderTask] lists them in block
 * order.
 */
class BonesBuilderContext(val instructions: Instructions) {

    /** Blocks by label, in the order they were first seen */
    val labeledBlocks: MutableMap<BoneLabel, Block> = LinkedHashMap()

    /** Statements in block order, filled by [BoneGraphBuilderTask] */
    val statements: MutableList<BoneStatement> = mutableListOf()

    /**
     * Set by addMethod; a later call replaces it.
     */
    var method: BoneMethod? = null
        private set

    /** Parameter variables by slot */
    val parameters: MutableMap<Int, BoneVariable> = LinkedHashMap()

    /**
     * The last value passed to addReturnType, or null if none was passed.
     */
    var returnType: BoneValue? = null
        private set

    val exceptionHandlers: MutableSet<BoneExceptionHandler> = LinkedHashSet()

    val variables: MutableSet<BoneVariable> = LinkedHashSet()

    val localVariableMetadata: MutableSet<LocalVariableMetadata> = LinkedHashSet()

    /**
     * Keyed by variable, so a second metadata for the same variable replaces the first. Variables
     * without metadata have no entry.
     */
    val variableMetadata: MutableMap<BoneVariable, LocalVariableMetadata> = LinkedHashMap()

    /** Every value of the method body, the operands of expressions and statements included */
    val values: MutableSet<BoneValue> = LinkedHashSet()

    fun addMethod(method: BoneMethod) {
        this.method = method
    }

    fun addParameter(index: Int, variable: BoneVariable) {
        parameters[index] = variable
    }

    fun addReturnType(value: BoneValue) {
        returnType = value
    }

    fun addExceptionHandler(handler: BoneExceptionHandler) {
        exceptionHandlers += handler
    }

    fun addLocalVariableMetadata(metadata: LocalVariableMetadata) {
        localVariableMetadata += metadata
    }

    /** The same as [addLocalVariable]. */
    fun addParameterVariable(variable: BoneVariable, metadata: LocalVariableMetadata?) =
        addLocalVariable(variable, metadata)

    /**
     * variables is a set, so a repeated call adds nothing new. A non-null metadata still
     * overwrites the earlier one, while null leaves it in place.
     */
    fun addLocalVariable(variable: BoneVariable, metadata: LocalVariableMetadata?) {
        variables += variable
        metadata?.let { variableMetadata[variable] = it }
    }

    fun addTemporaryVariable(variable: TemporaryVariable) {
        variables += variable
    }

    /**
     * Adds the value, and for an expression its operands (and the receiver of a call), so that each becomes a node of
     * the graph. A value already present is skipped.
     */
    fun maybeAddValue(value: BoneValue) {
        // The recursion stops at values already present, so a shared expression is walked once.
        // For example, adding x.f(a+b) adds the call, then a+b, a and b, then the receiver x.
        if (values.add(value) && value is BoneExpression) {
            value.values.forEach { maybeAddValue(it) }
            if (value is StandardInvokeExpression) {
                maybeAddValue(value.receiver)
            }
        }
    }

    /**
     * Gives a label its block before it has any statements, which fixes its place in the order of
     * labeledBlocks.
     */
    fun addLabel(label: BoneLabel) {
        blockOf(label)
    }

    /**
     * The first location given to a block is kept.
     */
    fun addLocation(label: BoneLabel, location: BoneLocation) {
        val block = blockOf(label)
        if (block.location == null) {
            block.location = location
        }
    }

    /**
     * Appends the statement to the block of [label] (created if missing) and adds the values it holds.
     */
    fun addStatement(label: BoneLabel, statement: BoneStatement) {
        // The block field is how getNextStatementOrNull finds this block again. A statement filed
        // under two labels keeps only the last label but stays listed in both blocks.
        statement.block = label
        blockOf(label).statements += statement
        statement.values.forEach { maybeAddValue(it) }
    }

    /**
     * The statement after [statement] in its block or, for the last one, the head of the first following block that
     * holds statements.
     */
    fun getNextStatementOrNull(statement: BoneStatement): BoneStatement? {
        // A statement with no label, or whose label has no block, has no successor.
        val block = statement.block?.let { labeledBlocks[it] } ?: return null
        // indexOf matches by equals, so among equal statements in one block the first one is
        // found.
        val index = block.statements.indexOf(statement)
        // Past the end of the block, getOrNull gives null and the search moves to later blocks.
        // For example, the last statement of L1 leads to the head of L3 when L2 is empty.
        return block.statements.getOrNull(index + 1) ?: firstStatementAfterOrNull(block.label)
    }

    /**
     * The head of the block of [label] or, if it is empty, of the first following block that holds statements. Null
     * for a label without a block.
     */
    fun getFirstOrNextStatementOrNull(label: BoneLabel): BoneStatement? {
        val block = labeledBlocks[label] ?: return null
        return block.statements.firstOrNull() ?: firstStatementAfterOrNull(label)
    }

    /**
     * Scans every block on each call. Order comes from label.index, and only blocks with
     * statements qualify, so head never meets an empty list here.
     */
    private fun firstStatementAfterOrNull(label: BoneLabel): BoneStatement? =
        labeledBlocks.values
            .filter { it.label.index > label.index && it.statements.isNotEmpty() }
            .minByOrNull { it.label.index }
            ?.head

    private fun blockOf(label: BoneLabel): Block = labeledBlocks.getOrPut(label) { Block(label) }

    /**
     * The statements of one label, in order. [previous] and [next] are linked by [BoneGraphBuilderTask].
     */
    class Block(val label: BoneLabel) {
        val statements: MutableList<BoneStatement> = mutableListOf()

        var location: BoneLocation? = null

        /**
         * previous and next stay null until the blocks are linked.
         */
        var previous: Block? = null

        var next: Block? = null

        /**
         * head and tail throw NoSuchElementException on an empty block, so callers must check
         * statements first.
         */
        val head: BoneStatement
            get() = statements.first()

        val tail: BoneStatement
            get() = statements.last()

        override fun toString(): String = "Block($label, ${statements.size} statements)"
    }
}
