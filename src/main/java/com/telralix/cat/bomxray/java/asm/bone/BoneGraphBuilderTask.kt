/*
 * Turns the per-method state collected in BonesBuilderContext into a graph of nodes and tagged
 * edges, then stores that graph in the task context's attributes. run copies the context's fields
 * into lateinit properties that every private recorder reads, so nothing else may be called before
 * it. It records the method and the entry and exit sentinels first, then labels and statements,
 * variables, values and expressions, control flow per block, and exception handlers, in that
 * order; later steps rely on nodes added earlier, such as the labels that labelsOf searches. It
 * finishes by linking the highest-index label to the exit sentinel and dropping variables that no
 * statement or expression contains. Public boolean flags decide whether the method, types,
 * local-variable metadata and location nodes or tags are written.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.codahale.metrics.MetricRegistry
import com.telralix.cat.bomxray.bone.BoneExceptionHandler
import com.telralix.cat.bomxray.bone.BoneMethod
import com.telralix.cat.bomxray.bone.LocalVariableMetadata
import com.telralix.cat.bomxray.bone.expression.BoneExpression
import com.telralix.cat.bomxray.bone.expression.FieldExpression
import com.telralix.cat.bomxray.bone.expression.StandardInvokeExpression
import com.telralix.cat.bomxray.bone.graph.Contains
import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.bone.graph.DataTags
import com.telralix.cat.bomxray.bone.graph.StructureTags
import com.telralix.cat.bomxray.bone.graph.TypeOf
import com.telralix.cat.bomxray.bone.graph.addContainsEdge
import com.telralix.cat.bomxray.bone.graph.addControlEdge
import com.telralix.cat.bomxray.bone.graph.addDataEdge
import com.telralix.cat.bomxray.bone.graph.addMetaEdge
import com.telralix.cat.bomxray.bone.graph.addScopeEdge
import com.telralix.cat.bomxray.bone.graph.addThrowsEdge
import com.telralix.cat.bomxray.bone.graph.prototype
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.label.BoneScope
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.bone.statement.ArrayStoreStatement
import com.telralix.cat.bomxray.bone.statement.AssignStatement
import com.telralix.cat.bomxray.bone.statement.BoneStatement
import com.telralix.cat.bomxray.bone.statement.GotoStatement
import com.telralix.cat.bomxray.bone.statement.IfStatement
import com.telralix.cat.bomxray.bone.statement.InvokeStatement
import com.telralix.cat.bomxray.bone.statement.MonitorStatement
import com.telralix.cat.bomxray.bone.statement.ReturnStatement
import com.telralix.cat.bomxray.bone.statement.SwitchStatement
import com.telralix.cat.bomxray.bone.statement.ThrowStatement
import com.telralix.cat.bomxray.bone.value.BoneValue
import com.telralix.cat.bomxray.bone.value.ExceptionValue
import com.telralix.cat.bomxray.bone.variable.BoneSymbol
import com.telralix.cat.bomxray.bone.variable.BoneVariable
import com.telralix.cat.bomxray.bone.variable.LocalVariable
import com.telralix.cat.bomxray.common.task.Task
import com.telralix.cat.bomxray.common.task.TaskContext
import com.telralix.cat.bomxray.graph.GraphAttributesAware
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.maybeAddEdgeOfType
import com.telralix.cat.bomxray.graph.maybeAddNode
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.Tag
import com.telralix.cat.bomxray.graph.tag.tag
import com.telralix.cat.bomxray.java.type.JavaTypes
import com.telralix.cat.bomxray.skeleton.FieldSignature
import com.telralix.cat.bomxray.skeleton.MethodSignature
import com.telralix.cat.bomxray.skeleton.type.Type

import javax.inject.Provider

import mu.KotlinLogging

/**
 * Continues to build up [BonesBuilderContext] and is responsible for producing Bones graph.
 *
 */
internal class BoneGraphBuilderTask(typesProvider: Provider<JavaTypes>) : Task {
    /**
     * The graph is created once, when the task is constructed, so every run on the same instance
     * adds to the same graph object.
     */
    private val graph: MutableGraph<NodeEntity, EdgeEntity> = prototype(typesProvider.get())

    /**
     * Only recordMethod reads this flag: when false, neither the method node nor its control edge
     * to the entry sentinel is added.
     */
    var includeMethod = true

    /**
     * Read only by recordType: when false, no type nodes or TypeOf edges are written anywhere.
     */
    var includeTypes = true

    /**
     * Gates the metadata nodes, their scope edges to labels, and the meta edges from variables to
     * their metadata.
     */
    var includeLocalVariableMetadata = true

    // TODO: Review behavior; location is weird to treat as entity correct?
    var includeLocationEntities = false

    /**
     * Only the line tag is gated; the block location is still assigned to each statement.
     */
    var includeLocationTags = true

    override fun run(context: TaskContext) {
        // Every later step reads these copied properties, so this assignment block must come first
        // in run.
        builderContext = context.attributes.require<BonesBuilderContext>()

        labeledBlocks = builderContext.labeledBlocks
        statements = builderContext.statements

        method = builderContext.method
        parameters = builderContext.parameters
        returnType = builderContext.returnType

        exceptionHandlers = builderContext.exceptionHandlers
        variables = builderContext.variables
        localVariableMetadata = builderContext.localVariableMetadata
        variableMetadata = builderContext.variableMetadata
        values = builderContext.values

        // The metric registry is handed over only when the graph implementation can hold
        // attributes.
        if (graph is GraphAttributesAware) {
            graph.attributes[MetricRegistry::class] = context.metrics
        }

        recordMethod()

        // Build blocks
        val blocks = labeledBlocks.values.sortedBy { it.label.index }
        // Blocks are sorted by label index so the previous/next links follow that order: labels
        // with indices 3, 1, 2 give 1.next = 2 and 2.next = 3.
        computeBlocksAndStatements(blocks)
        recordVariables()
        recordValues()
        // Runs after computeBlocksAndStatements because recordBlocks takes the first entry of the
        // statements list that step fills.
        recordBlocks(blocks)

        if (exceptionHandlers.isNotEmpty()) {
            log.trace { "Record ${exceptionHandlers.size} exception handlers" }

            for (handler in exceptionHandlers) {
                // Each handler gets scope edges to every label node in the graph that its scope
                // contains, which relies on the labels added by computeBlocksAndStatements.
                handler.tag(StructureTags.scope(handler.scope))
                graph.addNode(handler)

                graph.addContainsEdge(handler, handler.label)

                for (label in labelsOf(handler.scope)) {
                    graph.addScopeEdge(handler, label).tag(StructureTags.EXCEPTION)
                }

                // An exception value belongs to the handler whose label equals the value's handler
                // label.
                for (value in values) {
                    if (value is ExceptionValue && value.handler == handler.label) {
                        graph.addContainsEdge(handler, value)
                    }
                }
            }
        }

        // Picks the non-sentinel label with the largest index; the !! throws if the graph holds no
        // such label.
        val lastLabel = graph.types.find<BoneLabel>().filter {
            it !is SentinelLabel
        }.maxByOrNull {
            it.index
        }!!

        // This edge to the exit sentinel is added for the last label regardless of whether its
        // block returns, throws or falls through.
        graph.addControlEdge(lastLabel, SentinelLabel.EXIT_LABEL).tag(StructureTags.LABEL_SENTINEL)

        // Drop variables which are not contained by any statement or expression
        val variablesToRemove = mutableSetOf<BoneVariable>()
        // Removal candidates are gathered into a separate set so the set being iterated is not
        // changed during the loop.
        for (variable in variables) {
            // Only contains edges count here. A variable reached only by data edges, such as an
            // entry-sentinel edge, is removed along with its node.
            if (graph.incidentEdges(variable).filterIsInstance<Contains>().none()) {
                variablesToRemove += variable
                graph.removeNode(variable)
            }
        }
        // Because variables is a read-only Set held in a var, -= builds a new set and reassigns
        // the property; the set held by the builder context is left as it was.
        variables -= variablesToRemove

        // The graph is stored under its generic type as key, so later tasks must ask for exactly
        // that type.
        context.attributes.put<MutableGraph<NodeEntity, EdgeEntity>>(graph)
    }

    //
    // Utilities
    //

    private fun labelsOf(scope: BoneScope): Sequence<BoneLabel> =
        graph.types.find<BoneLabel>().filter { scope.contains(it) }

    //
    // Builder
    //

    private lateinit var builderContext: BonesBuilderContext

    /**
     * Keyed by label; only the values are used here, and run sorts them by label index.
     */
    private lateinit var labeledBlocks: Map<BoneLabel, BonesBuilderContext.Block>

    /**
     * This is the same list object as the context's, so statements appended in
     * computeBlocksAndStatements are visible through the context too.
     */
    private lateinit var statements: MutableList<BoneStatement>

    /**
     * Adds a label node and all statement nodes for each block and wires each block's previous and
     * next neighbours.
     */
    private fun computeBlocksAndStatements(blocks: List<BonesBuilderContext.Block>) {
        log.trace { "Compute blocks and statements" }

        val iter = blocks.listIterator()

        while (iter.hasNext()) {
            // The previous block is read before iter.next(): at list position 2, previousIndex is
            // still 1, which is the block before this one.
            val previous = if (iter.hasPrevious()) blocks[iter.previousIndex()] else null
            val block = iter.next()
            graph.addNode(block.label)

            if (previous != null) {
                block.previous = previous
            }

            // After iter.next(), nextIndex points at the following block; the last block keeps
            // whatever next it already had.
            if (iter.hasNext()) {
                block.next = blocks[iter.nextIndex()]
            }

            for (statement in block.statements) {
                graph.addNode(statement)
                this.statements.add(statement)
            }
        }
    }

    /**
     * May be null; recordMethod then skips the method node and its entry edge.
     */
    private var method: BoneMethod? = null

    /** Map from index to parameter variables */
    private lateinit var parameters: Map<Int, BoneVariable>

    /**
     * When present, return statements get a meta edge to this node.
     */
    private var returnType: BoneValue? = null

    /**
     * Sets up the nodes every later control or data edge to the method boundaries relies on.
     */
    private fun recordMethod() {
        log.trace { "Record method: $method" }

        if (includeMethod) {
            method?.let { graph.addNode(it) }
        }

        // Both sentinels are added unconditionally, so edges to ENTRY_LABEL or EXIT_LABEL always
        // have an existing endpoint.
        graph.addNode(SentinelLabel.ENTRY_LABEL)
        graph.addNode(SentinelLabel.EXIT_LABEL)

        if (includeMethod) {
            method?.let { graph.addControlEdge(it, SentinelLabel.ENTRY_LABEL).tag(StructureTags.LABEL_SENTINEL) }
        }

        // The return-type value is tagged with its kind and as the return type before its node and
        // TypeOf edge are added.
        returnType?.let {
            it.tag(StructureTags.kind(it.kind))
                .tag(StructureTags.RETURN_TYPE)
            graph.addNode(it)
            recordType(it, it.type)
        }

    }

    private lateinit var exceptionHandlers: Set<BoneExceptionHandler>

    private lateinit var variables: Set<BoneVariable>

    private lateinit var localVariableMetadata: Set<LocalVariableMetadata>

    private lateinit var variableMetadata: Map<BoneVariable, LocalVariableMetadata>

    private fun recordVariables() {
        log.trace { "Record ${variables.size} variables" }

        if (includeLocalVariableMetadata) {
            for (metadata in localVariableMetadata) {
                log.trace { "Record local-variable metadata: $metadata" }

                // Each metadata entry is tagged with its slot index and scope and gets scope edges
                // to the labels that scope contains.
                metadata.tag(StructureTags.index(metadata.index))
                    .tag(StructureTags.scope(metadata.scope))
                graph.addNode(metadata)
                recordType(metadata, metadata.type)

                // The !! throws when the context holds no method while metadata is being recorded.
                graph.addContainsEdge(method!!, metadata)

                labelsOf(metadata.scope)
                    .forEach {
                        graph.addScopeEdge(metadata, it).tag(StructureTags.LOCAL)
                    }
            }
        }

        // Each variable gets a node, a kind tag, an index tag if it is a LocalVariable, a type
        // edge, and optionally a meta edge to its metadata.
        for (variable in variables) {
            log.trace { "Record variable: $variable" }

            graph.addNode(variable)

            variable.tag(StructureTags.kind(variable.kind))
            if (variable is LocalVariable) {
                variable.tag(StructureTags.index(variable.index))
            }
            recordType(variable, variable.type)

            // HACK: Need special handling for parameters/this
            if (requiresDataFlowFromSentinelEntry(variable)) {
                // The data edge from the entry sentinel marks values that exist on method entry
                // instead of being assigned by a statement.
                graph.addDataEdge(SentinelLabel.ENTRY_LABEL, variable).tag(DataTags.ENTRY)
            }

            if (includeLocalVariableMetadata) {
                variableMetadata[variable]?.let {
                    graph.addMetaEdge(variable, it)
                }
            }
        }
    }

    /**
     * True for any variable whose symbol kind is THIS, or for a LocalVariable that is a value in
     * the parameters map and has a PARAM symbol; a PARAM local absent from the map gets no entry
     * edge.
     */
    private fun requiresDataFlowFromSentinelEntry(variable: BoneVariable): Boolean {
        return (this.parameters.containsValue(variable) && variable is LocalVariable && variable.symbol.kind == BoneSymbol.Kind.PARAM)
                || (variable.symbol.kind == BoneSymbol.Kind.THIS)
    }

    private lateinit var values: Set<BoneValue>

    private fun recordValues() {
        log.trace { "Record ${values.size} values" }

        val expressions = mutableSetOf<BoneExpression>()

        // Variables are excluded because recordVariables already handled them, and maybeAddNode
        // tolerates values that are already nodes.
        for (value in values.subtract(variables)) {
            log.trace { "Record value: $value" }

            value.tag(StructureTags.kind(value.kind))
            graph.maybeAddNode(value)
            recordType(value, value.type)

            if (value is BoneExpression) {
                expressions += value
            }
        }

        // Expressions are recorded only after every value node exists, so their operand edges have
        // both endpoints.
        for (expression in expressions) {
            recordExpression(expression)
        }
    }

    private fun recordExpression(expression: BoneExpression) {
        log.trace { "Record expression: $expression" }

        // Each operand gets a contains edge from the expression and a READ data edge into it
        // tagged with its position, so operand 0 of a binary expression carries index 0.
        expression.tag(StructureTags.arity(expression.arity))
            .tag(StructureTags.operator(expression.operator))

        expression.values.forEachIndexed { index, arg ->
            graph.addContainsEdge(expression, arg)
            graph.addDataEdge(arg, expression).apply {
                tag(DataTags.READ)
                tag(StructureTags.index(index))
            }
        }

        // Calls also record the receiver, the call target signature and argument-to-parameter
        // edges.
        if (expression is StandardInvokeExpression) {
            val receiver = expression.receiver
            receiver.tag(DataTags.CALL_RECEIVER)
            graph.maybeAddNode(receiver)
            recordType(receiver, receiver.type)
            graph.addContainsEdge(expression, receiver)
            graph.addDataEdge(receiver, expression).tag(DataTags.READ)

            val signature = expression.invoke.signature
            // A signature reached by several calls is recorded once, so its parameter and return
            // nodes are not rebuilt.
            if (!graph.containsNode(signature)) {
                recordMethodSignature(signature)
            }
            graph.addDataEdge(expression, signature).tag(DataTags.CALL)

            expression.values.forEachIndexed { index, arg ->
                arg.tag(DataTags.ARG)
                // Arguments are matched to signature parameters by position; more arguments than
                // parameters makes this lookup throw IndexOutOfBoundsException.
                val param = signature.parameters[index]
                graph.addDataEdge(arg, param).tag(StructureTags.index(index)).tag(DataTags.INTER_ARG)
            }
        }
        else if (expression is FieldExpression) {
            // Field accesses only ensure that the field signature node exists; their data edges
            // are added in recordAssignStatement.
            val signature = expression.signature
            if (!graph.containsNode(signature)) {
                recordFieldSignature(signature)
            }
        }
    }

    /**
     * The parameter and return nodes added here are the endpoints of the INTER_ARG edges from call
     * arguments and the INTER_RETURN edges to assigned variables.
     */
    private fun recordMethodSignature(signature: MethodSignature) {
        signature.tag(DataTags.CALL_TARGET)

        graph.addNode(signature)

        signature.parameters.forEach { param ->
            param.tag(StructureTags.index(param.index))

            graph.addNode(param)
            recordType(param, param.type)

            graph.addContainsEdge(signature, param).apply { tag(DataTags.METHOD_PARAM) }
        }

        graph.addNode(signature.returns)
        recordType(signature.returns, signature.returns.type)
        graph.addContainsEdge(signature, signature.returns).apply { tag(DataTags.METHOD_RETURN) }
    }

    private fun recordFieldSignature(signature: FieldSignature) {
        graph.addNode(signature)

        val qualifiers = signature.qualifiers
        // A STATIC tag is added only when the qualifiers include "static".
        if (qualifiers.hasAny("static")) {
            signature.tag(StructureTags.STATIC)
        }

        // TODO: Record anything else?
    }

    private fun recordBlocks(blocks: List<BonesBuilderContext.Block>) {
        log.trace { "Record ${blocks.size} blocks" }

        blocks.forEach { recordBlock(it) }

        // first() throws NoSuchElementException when no block holds any statement.
        val statement = statements.first()
        statement.tag(ControlTags.ENTRY)

        // The entry sentinel gets two control edges: one to the first statement and one to the
        // first block's label.
        graph.addControlEdge(SentinelLabel.ENTRY_LABEL, statement)
            .tag(StructureTags.LABEL_SENTINEL)
        graph.addControlEdge(SentinelLabel.ENTRY_LABEL, blocks.first().label)
            .tag(StructureTags.LABEL_SENTINEL)
    }

    /**
     * Links statements within the block in order and connects the block to what follows it.
     */
    private fun recordBlock(block: BonesBuilderContext.Block) {
        log.trace { "Record block: $block" }

        if (includeLocationEntities) {
            block.location?.let {
                graph.addNode(it)
                graph.addMetaEdge(block.label, it)
            }
        }

        // Consecutive statements are chained in list order, so statements a, b, c give edges a to
        // b and b to c.
        if (block.statements.isNotEmpty()) {

            var previous: BoneStatement? = null
            block.statements.forEach { statement ->
                recordStatement(statement, block)
                previous?.let { graph.addControlEdge(it, statement) }
                previous = statement
            }

            // The label's LABEL_HEAD edge goes to the block head, and the tail is only tagged;
            // jumps out of the tail come from recordStatement.
            val head = block.head
            head.tag(ControlTags.HEAD)
            graph.addControlEdge(block.label, head).tag(StructureTags.LABEL_HEAD)

            block.tail.tag(ControlTags.TAIL)

            previous?.let {
                // On fall-through, link the last statement to the next statement and its block
                if (it.fallsThrough) {
                    // A statement that falls through is linked both to the next statement and to
                    // that statement's block; nothing is added when no next statement exists.
                    builderContext.getNextStatementOrNull(it)?.let { next ->
                        graph.addControlEdge(it, next).tag(ControlTags.FALLTHROUGH)
                        graph.addControlEdge(it, next.block!!).tag(ControlTags.FALLTHROUGH)
                    }
                }
            }
        }
        else {
            // An empty block's label is linked to the first statement found at or after it and to
            // that statement's block.
            builderContext.getFirstOrNextStatementOrNull(block.label)?.let { statement ->
                graph.addControlEdge(block.label, statement).tag(StructureTags.LABEL_NEXT)
                graph.addControlEdge(block.label, statement.block!!).tag(StructureTags.LABEL_NEXT)
            }
        }
    }


    /**
     * Tags the statement with its block and line, adds contains edges to its values, then adds
     * edges by statement type.
     */
    private fun recordStatement(statement: BoneStatement, block: BonesBuilderContext.Block) {
        log.trace { "Record statement: $statement; block=$block" }

        statement.tag(StructureTags.block(block.label))
        // The block's location is copied onto each of its statements, so all statements in a block
        // share one line tag.
        block.location?.apply {
            statement.location = this
            if (includeLocationTags) {
                statement.tag(StructureTags.line(this.line))
            }
        }

        statement.values.forEach {
            graph.addContainsEdge(statement, it)
        }

        when (statement) {
            is ArrayStoreStatement -> {
                // For an array store, the stored value flows into the array reference as a WRITE.
                graph.addDataEdge(statement.value, statement.arrayref).tag(DataTags.WRITE)
            }
            is AssignStatement -> {
                recordAssignStatement(statement, block)
            }
            is GotoStatement -> {
                // Goto and if both go through jump; if statements are additionally tagged as
                // conditions.
                statement.jump(statement.label)
            }
            is IfStatement -> {
                statement.tag(ControlTags.CONDITION)
                statement.jump(statement.label)
            }
            is InvokeStatement -> {
                // Invoke statements only tag their arguments, because the call edges were added
                // when the expression was recorded.
                statement.expression.values.forEach { it.tag(DataTags.ARG) }
            }
            is MonitorStatement -> {
                statement.tag(StructureTags.kind(statement.kind))
            }
            is ReturnStatement -> {
                statement.tag(ControlTags.EXIT)
                // Every return gets a control edge to the exit sentinel, and a returned value also
                // gets a data edge to it.
                graph.addControlEdge(statement, SentinelLabel.EXIT_LABEL).tag(StructureTags.LABEL_SENTINEL)
                returnType?.also { graph.addMetaEdge(statement, it) }

                statement.value?.let {
                    it.tag(DataTags.RETURN)
                    graph.addDataEdge(it, SentinelLabel.EXIT_LABEL).tag(DataTags.EXIT)
                }
            }
            is SwitchStatement -> {
                statement.tag(ControlTags.CONDITION)

                // Each case jump carries its case index tag, and the default target carries
                // CASE_DEFAULT.
                statement.labels.forEach { (index, label) ->
                    statement.jump(label, StructureTags.case(index))
                }
                statement.jump(statement.defaultLabel, StructureTags.CASE_DEFAULT)
            }
            is ThrowStatement -> {
                // A throw with no handler goes to the exit sentinel.
                val label = statement.handler?.label ?: SentinelLabel.EXIT_LABEL
                graph.addThrowsEdge(statement, label)
            }
        }
    }

    /**
     * Always adds a LABEL_JUMP control edge to the label; if a statement exists at or after that
     * label, a second control edge goes straight to it, otherwise both the edge and the jumping
     * statement are tagged DEAD_END.
     */
    private fun BoneStatement.jump(label: BoneLabel, edgeTag: Tag? = null) {
        val first = builderContext.getFirstOrNextStatementOrNull(label)

        graph.addControlEdge(this, label).tag(StructureTags.LABEL_JUMP).let {
            if (edgeTag != null) {
                it.tag(edgeTag)
            }

            if (first == null) {
                it.tag(ControlTags.DEAD_END)
            }
        }

        if (first != null)  {
            graph.addControlEdge(this, first).let {
                if (edgeTag != null) {
                    it.tag(edgeTag)
                }
            }
        }
        else {
            this.tag(ControlTags.DEAD_END)
        }
    }

    /**
     * Adds data flow for one assignment. For x = a + b the expression flows into x as a WRITE; for
     * x = foo() the statement gets a CALL control edge to the signature, and the signature's
     * return node and the call both flow into x; for obj.f = y, y flows into the field as a READ
     * and the field into its signature as a WRITE.
     */
    private fun recordAssignStatement(statement: AssignStatement, block: BonesBuilderContext.Block) {
        val lhs = statement.variable
        val rhs = statement.value

        log.trace { "Record assign-statement: LHS=$lhs RHS=$rhs" }

        if (lhs is FieldExpression && rhs is FieldExpression) {
            // error throws IllegalStateException when both sides are field expressions.
            error("LHS and RSH are both ${FieldExpression::class.java.simpleName}")
        }
        else if (lhs is FieldExpression && rhs !is FieldExpression) {
            graph.addDataEdge(rhs, lhs).tag(DataTags.READ) // TODO: Rework into instance variable?
            graph.addDataEdge(lhs, lhs.signature).tag(DataTags.WRITE)
        }
        else if (lhs !is FieldExpression && rhs is FieldExpression) {
            graph.addDataEdge(rhs.signature, rhs).tag(DataTags.READ)
            graph.addDataEdge(rhs, lhs).tag(DataTags.WRITE) // TODO: Rework into instance variable?
        }

        // This chain runs independently of the field chain above, so a field store whose value is
        // a call gets edges from both.
        if (lhs !is FieldExpression && rhs !is FieldExpression && rhs !is StandardInvokeExpression && rhs is BoneExpression) {
            graph.addDataEdge(rhs, lhs).tag(DataTags.WRITE)
        }
        else if (rhs is StandardInvokeExpression) {
            graph.addControlEdge(statement, rhs.invoke.signature).tag(ControlTags.CALL)

            graph.addDataEdge(rhs.invoke.signature.returns, statement.variable).tag(DataTags.INTER_RETURN)
            graph.addDataEdge(rhs, statement.variable).tag(DataTags.WRITE)
        }
        else if (lhs !is BoneExpression && rhs !is BoneExpression) {
            graph.addDataEdge(rhs, lhs).tag(DataTags.WRITE)
        }
    }

    //
    // TypeOf
    //

    private fun recordType(node: NodeEntity, type: Type) {
        // The maybe variants leave an existing type node or TypeOf edge alone, so a type shared by
        // many nodes appears once.
        if (includeTypes) {
            graph.maybeAddNode(type)
            graph.maybeAddEdgeOfType(node, type, TypeOf())
        }
    }

    companion object {
        private val log = KotlinLogging.logger {}
    }
}
