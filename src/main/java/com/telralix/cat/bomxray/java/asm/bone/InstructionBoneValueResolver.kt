/*
 * Turns the frame values found by bytecode analysis into bone values (parameters, constants,
 * expressions and variables) and emits statements into the builder context as a side effect.
 * resolveOrNull is the entry point: it returns an already attached result, or dispatches on the
 * frame value kind through translate, passes the result through merge and attaches it. Operation
 * resolvers fetch their operands with get(), reduce expression operands to temporaries unless the
 * expression's single consumer is a store, and add ifs, switches, field and array stores, throws,
 * monitors and returns to the block named by the operation's label. Int-like constants take
 * boolean, byte, char, short or int from the operand types their consumers declare in the value
 * data graph. The shared state is the caller's frameValuesToVariables map, the mergedVariables
 * cache and the lazily extracted valueDataGraph.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.expression.BoneExpression
import com.telralix.cat.bomxray.bone.expression.StandardInvokeExpression
import com.telralix.cat.bomxray.bone.graph.Data
import com.telralix.cat.bomxray.bone.graph.DataTags
import com.telralix.cat.bomxray.bone.graph.StructureTags
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.value.BoneValue
import com.telralix.cat.bomxray.bone.value.ConstantValue
import com.telralix.cat.bomxray.bone.value.ExceptionValue
import com.telralix.cat.bomxray.bone.value.NullValue
import com.telralix.cat.bomxray.bone.value.ReferenceValue
import com.telralix.cat.bomxray.bone.variable.BoneVariable
import com.telralix.cat.bomxray.bone.variable.tagTypeCompatibilityReason
import com.telralix.cat.bomxray.bone.variable.TemporaryVariable
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.extract
import com.telralix.cat.bomxray.graph.subgraph
import com.telralix.cat.bomxray.graph.traverseOut
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag
import com.telralix.cat.bomxray.graph.tag.tag
import com.telralix.cat.bomxray.graph.tag.tags
import com.telralix.cat.bomxray.java.asm.DiagnosticHelper
import com.telralix.cat.bomxray.java.asm.instruction.BinaryOperationFrameValue
import com.telralix.cat.bomxray.java.asm.instruction.CopyOperationFrameValue
import com.telralix.cat.bomxray.java.asm.instruction.ExceptionFrameValue
import com.telralix.cat.bomxray.java.asm.instruction.FrameValue
import com.telralix.cat.bomxray.java.asm.instruction.Instructions
import com.telralix.cat.bomxray.java.asm.instruction.NaryOperationFrameValue
import com.telralix.cat.bomxray.java.asm.instruction.NewOperationFrameValue
import com.telralix.cat.bomxray.java.asm.instruction.OpcodeHelper
import com.telralix.cat.bomxray.java.asm.instruction.OperationFrameValue
import com.telralix.cat.bomxray.java.asm.instruction.OperationKind
import com.telralix.cat.bomxray.java.asm.instruction.ParameterFrameValue
import com.telralix.cat.bomxray.java.asm.instruction.ReturnOperationFrameValue
import com.telralix.cat.bomxray.java.asm.instruction.ReturnTypeFrameValue
import com.telralix.cat.bomxray.java.asm.instruction.TernaryOperationFrameValue
import com.telralix.cat.bomxray.java.asm.instruction.UnaryOperationFrameValue
import com.telralix.cat.bomxray.java.asm.skeleton.JavaTypeFactory
import com.telralix.cat.bomxray.java.asm.skeleton.MemberHandleFactory
import com.telralix.cat.bomxray.java.type.JavaArrayType
import com.telralix.cat.bomxray.java.type.JavaBooleanType
import com.telralix.cat.bomxray.java.type.JavaByteType
import com.telralix.cat.bomxray.java.type.JavaCharType
import com.telralix.cat.bomxray.java.type.JavaIntType
import com.telralix.cat.bomxray.java.type.JavaNullType
import com.telralix.cat.bomxray.java.type.JavaObject
import com.telralix.cat.bomxray.java.type.JavaShortType
import com.telralix.cat.bomxray.java.type.JavaType
import com.telralix.cat.bomxray.java.type.JavaVoidType
import com.telralix.cat.bomxray.java.type.java
import com.telralix.cat.bomxray.skeleton.type.IncompatibleTypesException
import com.telralix.cat.bomxray.skeleton.type.TypeCompatibilityReason
import com.telralix.cat.bomxray.skeleton.type.TypeCompatibilityResolver
import mu.KLogger
import mu.KotlinLogging
import org.objectweb.asm.ConstantDynamic
import org.objectweb.asm.Handle
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type as AsmType
import org.objectweb.asm.tree.FieldInsnNode
import org.objectweb.asm.tree.IntInsnNode
import org.objectweb.asm.tree.InvokeDynamicInsnNode
import org.objectweb.asm.tree.JumpInsnNode
import org.objectweb.asm.tree.LdcInsnNode
import org.objectweb.asm.tree.LookupSwitchInsnNode
import org.objectweb.asm.tree.MethodInsnNode
import org.objectweb.asm.tree.MultiANewArrayInsnNode
import org.objectweb.asm.tree.TableSwitchInsnNode
import org.objectweb.asm.tree.TypeInsnNode

/**
 * frameValuesToVariables is supplied by the caller and also written here, because resolveParameter
 * records new parameter variables in it, so the caller sees those mappings too; merge and store
 * handling read it to find the variable already assigned to a frame value.
 */
internal class InstructionBoneValueResolver(
    private val diagnosticHelper: DiagnosticHelper,
    private val typeFactory: JavaTypeFactory,
    private val typeCompatibilityResolver: TypeCompatibilityResolver,
    private val variableManager: BoneVariableManager,
    private val constantManager: BoneConstantManager,
    private val memberHandleFactory: MemberHandleFactory,
    private val expressionFactory: BoneExpressionFactory,
    private val statementFactory: BoneStatementFactory,
    private val invokeDynamicHandler: InvokeDynamicHandler,
    private val instructions: Instructions,
    private val builderContext: BonesBuilderContext,
    private val frameValuesToVariables: MutableMap<FrameValue, BoneVariable>,
) {
    /**
     * Maps each frame value of a merge group to the one variable chosen for that group; the first
     * member to reach merge decides the variable, and later members find it here instead of
     * creating another temporary.
     */
    private val mergedVariables = mutableMapOf<FrameValue, BoneVariable>()

    /**
     * Built on first access, which happens only when typesRelatedToFrameValue needs consumer types
     * for an int-like constant; it keeps just the value nodes and data edges of the instruction
     * graph.
     */
    private val valueDataGraph: MutableGraph<NodeEntity, EdgeEntity> by lazy {
        instructions.graph.extract(instructions.values, instructions.data)
    }

    /**
     * A value already attached returns what was attached; otherwise it is translated, merged and
     * attached, so a later call for the same value takes the first branch and does not emit its
     * statements a second time.
     */
    fun resolveOrNull(value: FrameValue): BoneValue? =
        when {
            // May be null when the value resolved to nothing, such as a void return type or an
            // operation that only produced a statement.
            value.isAttached -> value.getOrNull()
            else -> {
                log.trace { "Resolve: $value" }
                // merge runs on the translated value so that a merge variable receives the real
                // value; a null result passes through merge unchanged.
                val result = merge(value, translate(value))
                value.attach(result)
                log.trace { "Resolved: $result" }
                result
            }
        }

    /**
     * Dispatches on the concrete frame value subclass; any subclass not listed fails with an
     * IllegalStateException from error().
     */
    private fun translate(value: FrameValue): BoneValue? = when (value) {
        is ParameterFrameValue -> resolveParameter(value)
        is ExceptionFrameValue -> resolveException(value)
        is ReturnTypeFrameValue -> resolveReturnType(value)
        is NewOperationFrameValue -> resolveNewOperation(value)
        is CopyOperationFrameValue -> resolveCopyOperation(value)
        is UnaryOperationFrameValue -> resolveUnaryOperation(value)
        is BinaryOperationFrameValue -> resolveBinaryOperation(value)
        is TernaryOperationFrameValue -> resolveTernaryOperation(value)
        is NaryOperationFrameValue -> resolveNaryOperation(value)
        is ReturnOperationFrameValue -> resolveReturnOperation(value)
        else -> error("Unsupported value: $value")
    }

    /**
     * When the source converges with other frame values, all of them must end up as one variable.
     * If the source already has a mapped variable and every merged value is a parameter or an
     * operation whose instruction is tagged DEFINES, that mapped variable is reused; otherwise a
     * temporary is created with a type compatible with every member and tagged MERGE_TARGET. The
     * value is then tagged MERGE_SOURCE and, for a temporary, assigned in the source's block. With
     * no merges the value is returned as is.
     */
    private fun merge(source: FrameValue, value: BoneValue?): BoneValue? {
        if (value != null) {
            log.trace { "Merge: source=$source, value=$value" }
            var variable = mergedVariables[source]
            if (variable == null) {
                // Only looked up when no variable is cached for the source; an empty result means
                // the source joins no other value and keeps its own value.
                val merges = instructions.mergedConvergesWith(source)
                if (merges.isNotEmpty()) {
                    // The existing variable is enough only if the source is mapped and every
                    // member is either a parameter or produced by an instruction that defines a
                    // variable; a single member outside those cases forces a temporary.
                    val temporaryVariableNotRequired =
                        frameValuesToVariables.containsKey(source) && merges.all {
                            it is ParameterFrameValue ||
                                it is OperationFrameValue &&
                                instructions
                                    .instructionOf(it.instruction)
                                    .hasTag(DataTags.DEFINES)
                        }

                    if (temporaryVariableNotRequired) {
                        variable = frameValuesToVariables.getValue(source)
                    } else {
                        // The value's own type is added to the member types, and an
                        // IncompatibleTypesException escapes from here if no common type exists.
                        val (type, reasons) = resolveCompatibleType(value.type.java, merges)
                        variable = variableManager.createTemporary(type).apply {
                            tag(DataTags.MERGE_TARGET)
                            tagTypeCompatibilityReason(reasons)
                        }

                        // Registered with the builder so the temporary is declared alongside the
                        // others.
                        builderContext.addTemporaryVariable(variable)
                    }

                    // Records the variable for every member, so members resolved later hit the
                    // cache at the lookup above and share the same variable.
                    for (element in merges) {
                        mergedVariables[element] = variable
                    }
                }
            }

            if (variable != null) {
                value.tag(DataTags.MERGE_SOURCE)
                // Skipped when the variable is the value itself or is a mapped variable rather
                // than a temporary; for a temporary, each source adds its own assignment in its
                // own block, so every incoming path writes the shared variable.
                if (variable != value && variable is TemporaryVariable) {
                    val block = instructions.labelOf(source)
                    builderContext.addStatement(block, statementFactory.assign(variable, value))
                }
                return variable
            }
        }
        return value
    }

    /**
     * Returns the mapped variable if present; otherwise creates one from the parameter index and
     * type, registers it with its local variable metadata and stores the mapping so the same
     * parameter frame value always yields the same variable afterwards.
     */
    private fun resolveParameter(value: ParameterFrameValue): BoneVariable = frameValuesToVariables[value] ?: run {
        variableManager.createParameter(value.index, value.type).apply {
            val metadata = instructions.localVariableMetadataOf(value)
            builderContext.addParameterVariable(this, metadata)
        }.also {
            frameValuesToVariables[value] = it
        }
    }

    /**
     * Keeps the handler alongside the type so the exception value stays tied to the handler that
     * receives it.
     */
    private fun resolveException(value: ExceptionFrameValue) = ExceptionValue(value.type, value.handler)

    /**
     * A void return type has no value, so null is returned and resolveOrNull yields null.
     */
    private fun resolveReturnType(value: ReturnTypeFrameValue) =
        if (value.type != JavaVoidType) ReferenceValue(value.type) else null

    /**
     * Covers instructions with no stack operands. ICONST_M1 through ICONST_5 are consecutive
     * opcodes, so subtracting ICONST_0 gives the pushed value: ICONST_M1 gives -1 and ICONST_5
     * gives 5; LCONST, FCONST and DCONST use the same subtraction, so LCONST_1 gives 1.
     */
    private fun resolveNewOperation(operation: NewOperationFrameValue): BoneValue {
        val instruction = operation.instruction
        @Suppress("MagicNumber")
        val value: BoneValue = when (val opcode = instruction.opcode) {
            Opcodes.ACONST_NULL -> NullValue(JavaNullType)
            Opcodes.ICONST_M1, Opcodes.ICONST_0, Opcodes.ICONST_1,
            Opcodes.ICONST_2, Opcodes.ICONST_3, Opcodes.ICONST_4,
            Opcodes.ICONST_5,
            -> intLikeConstantOf(operation, opcode - Opcodes.ICONST_0)
            Opcodes.LCONST_0, Opcodes.LCONST_1 ->
                constantManager.long(opcode - Opcodes.LCONST_0)
            Opcodes.FCONST_0, Opcodes.FCONST_1, Opcodes.FCONST_2 ->
                constantManager.float(opcode - Opcodes.FCONST_0)
            Opcodes.DCONST_0, Opcodes.DCONST_1 ->
                constantManager.double(opcode - Opcodes.DCONST_0)
            // The pushed value is the instruction operand; like ICONST, its exact int-like type is
            // chosen from how the value is consumed.
            Opcodes.BIPUSH, Opcodes.SIPUSH ->
                intLikeConstantOf(operation, (instruction as IntInsnNode).operand)
            // The constant is dispatched by its runtime class; Int constants also go through
            // intLikeConstantOf, while class literals and method handles are converted through the
            // type and member handle factories first.
            Opcodes.LDC ->
                when (val constant = (instruction as LdcInsnNode).cst) {
                    is Int -> intLikeConstantOf(operation, constant)
                    is Float -> constantManager.float(constant)
                    is Long -> constantManager.long(constant)
                    is Double -> constantManager.double(constant)
                    is String -> constantManager.string(constant)
                    is AsmType -> constantManager.type(typeFactory.create(constant))
                    is Handle -> constantManager.handle(memberHandleFactory.create(constant))
                    is ConstantDynamic -> TODO("Unsupported constant: ConstantDynamic")
                    else -> error("Unsupported constant: $constant (${constant?.javaClass})")
                }
            // These two produce expressions rather than constants, which
            // maybeDeclareTemporaryValue below may replace with a temporary.
            Opcodes.GETSTATIC -> expressionFactory.getStatic(instruction as FieldInsnNode)
            Opcodes.NEW -> expressionFactory.newInstance(instruction as TypeInsnNode)
            else -> throw diagnosticHelper.unsupportedInstruction(OperationKind.NOARG, instruction)
        }

        // Only expression results can become a temporary here; other values come back unchanged.
        return maybeDeclareTemporaryValue(operation, value)
    }

    /**
     * Loads and stack manipulation return the source value itself, so the copy aliases its
     * operand. A store requires a variable already mapped for the operation (getValue throws
     * NoSuchElementException otherwise), adds an assignment in the operation's block only when the
     * source differs from that variable, and returns the variable so later readers see it instead
     * of the stored expression.
     */
    private fun resolveCopyOperation(operation: CopyOperationFrameValue): BoneValue {
        val instruction = operation.instruction
        val source = operation.value.get()
        @Suppress("MagicNumber")
        return when (instruction.opcode) {
            Opcodes.ILOAD, Opcodes.LLOAD, Opcodes.FLOAD, Opcodes.DLOAD, Opcodes.ALOAD ->
                source
            Opcodes.ISTORE, Opcodes.LSTORE, Opcodes.FSTORE, Opcodes.DSTORE, Opcodes.ASTORE -> {
                val target = frameValuesToVariables.getValue(operation)
                if (target != source) {
                    builderContext.addStatement(
                        operation.label,
                        statementFactory.assign(target, source),
                    )
                }
                target
            }
            Opcodes.DUP,
            Opcodes.DUP_X1, Opcodes.DUP_X2,
            Opcodes.DUP2, Opcodes.DUP2_X1, Opcodes.DUP2_X2, Opcodes.SWAP,
            -> source
            else -> throw diagnosticHelper.unsupportedInstruction(OperationKind.COPY, instruction)
        }
    }

    /**
     * The operand is reduced first, so an expression operand becomes a temporary unless its single
     * consumer is a store. Opcodes that compute a value return a possibly reduced expression;
     * opcodes with only an effect add a statement to the operation's block and return null.
     */
    private fun resolveUnaryOperation(operation: UnaryOperationFrameValue): BoneValue? {
        @Suppress("MagicNumber")
        val instruction = operation.instruction
        val value = maybeDeclareTemporaryValue(
            operation,
            operation.value.get(),
        )

        return when (val opcode = instruction.opcode) {
            Opcodes.INEG, Opcodes.LNEG, Opcodes.FNEG, Opcodes.DNEG ->
                maybeDeclareTemporaryValue(operation, expressionFactory.negate(OpcodeHelper.typeOf(opcode), value))
            // IINC is expected to be rewritten before resolution, so reaching it here is an error.
            Opcodes.IINC -> error("Unexpected IINC instruction; IINC instructions should be replaced")
            Opcodes.I2L, Opcodes.I2F, Opcodes.I2D,
            Opcodes.L2I, Opcodes.L2F, Opcodes.L2D,
            Opcodes.F2I, Opcodes.F2L, Opcodes.F2D,
            Opcodes.D2I, Opcodes.D2L, Opcodes.D2F,
            Opcodes.I2B, Opcodes.I2C, Opcodes.I2S,
            ->
                maybeDeclareTemporaryValue(operation, expressionFactory.cast(value, OpcodeHelper.typeOf(opcode)))
            // Single-operand int branches compare against int 0; the opcode passed to binary
            // carries the comparison, so IFLT on v becomes a boolean binary of v and 0 with IFLT.
            Opcodes.IFEQ, Opcodes.IFNE, Opcodes.IFLT,
            Opcodes.IFGE, Opcodes.IFGT, Opcodes.IFLE,
            -> {
                val node = instruction as JumpInsnNode
                val expression = expressionFactory.binary(
                    JavaBooleanType,
                    opcode,
                    value,
                    constantManager.int(0),
                )
                val statement = statementFactory.ifStatement(node, expression)
                builderContext.addStatement(operation.label, statement)
                null
            }
            // Switches consume their key and add a switch statement built from the instruction's
            // own case table.
            Opcodes.TABLESWITCH -> {
                val statement = statementFactory.tableSwitch(instruction as TableSwitchInsnNode, value)
                builderContext.addStatement(operation.label, statement)
                null
            }
            Opcodes.LOOKUPSWITCH -> {
                val statement = statementFactory.lookupSwitch(instruction as LookupSwitchInsnNode, value)
                builderContext.addStatement(operation.label, statement)
                null
            }
            // The operand is returned unchanged and no return statement is added on this path;
            // resolveReturnOperation is the resolver that emits one.
            Opcodes.IRETURN, Opcodes.LRETURN, Opcodes.FRETURN, Opcodes.DRETURN, Opcodes.ARETURN -> value
            Opcodes.PUTSTATIC -> {
                val statement = statementFactory.putStatic(instruction as FieldInsnNode, value)
                builderContext.addStatement(operation.label, statement)
                null
            }
            Opcodes.GETFIELD ->
                maybeDeclareTemporaryValue(
                    operation,
                    expressionFactory.getField(instruction as FieldInsnNode, value),
                )
            Opcodes.NEWARRAY ->
                maybeDeclareTemporaryValue(
                    operation,
                    expressionFactory.newPrimitiveArray(instruction as IntInsnNode, value),
                )
            Opcodes.ANEWARRAY ->
                maybeDeclareTemporaryValue(
                    operation,
                    expressionFactory.newReferenceArray(instruction as TypeInsnNode, value),
                )
            Opcodes.ARRAYLENGTH ->
                maybeDeclareTemporaryValue(
                    operation,
                    expressionFactory.arrayLength(value),
                )
            // The throw statement carries the exception handler looked up for this instruction.
            Opcodes.ATHROW -> {
                val handler = instructions.exceptionHandlerOf(instruction)
                val statement = statementFactory.throwStatement(value, handler)
                builderContext.addStatement(operation.label, statement)
                null
            }
            Opcodes.CHECKCAST ->
                maybeDeclareTemporaryValue(
                    operation,
                    expressionFactory.cast(instruction as TypeInsnNode, value),
                )
            Opcodes.INSTANCEOF ->
                maybeDeclareTemporaryValue(
                    operation,
                    expressionFactory.instanceOf(instruction as TypeInsnNode, value),
                )
            Opcodes.MONITORENTER -> {
                val statement = statementFactory.monitorEnter(value)
                builderContext.addStatement(operation.label, statement)
                null
            }
            Opcodes.MONITOREXIT -> {
                val statement = statementFactory.monitorExit(value)
                builderContext.addStatement(operation.label, statement)
                null
            }
            // Reference null checks compare the operand against a null literal, in the same way
            // the int branches compare against 0.
            Opcodes.IFNULL, Opcodes.IFNONNULL -> {
                val node = instruction as JumpInsnNode
                val expression = expressionFactory.binary(
                    JavaBooleanType,
                    opcode,
                    value,
                    NullValue(JavaNullType),
                )

                val statement = statementFactory.ifStatement(node, expression)
                builderContext.addStatement(operation.label, statement)
                null
            }
            else -> throw diagnosticHelper.unsupportedInstruction(OperationKind.UNARY, instruction)
        }
    }

    /**
     * Operands are reduced in order value1 then value2, so any temporaries they need are assigned
     * in that order, matching the order in which they were pushed.
     */
    private fun resolveBinaryOperation(operation: BinaryOperationFrameValue): BoneValue? {
        val instruction = operation.instruction
        val value1 = maybeDeclareTemporaryValue(operation, operation.value1.get())
        val value2 = maybeDeclareTemporaryValue(operation, operation.value2.get())

        return when (val opcode = instruction.opcode) {
            Opcodes.IALOAD, Opcodes.LALOAD, Opcodes.FALOAD,
            Opcodes.DALOAD, Opcodes.BALOAD, Opcodes.CALOAD,
            Opcodes.SALOAD,
            -> {
                maybeDeclareTemporaryValue(
                    operation,
                    expressionFactory.arrayLoad(OpcodeHelper.typeOf(opcode), value1, value2),
                )
            }
            // When value1's type is not an array type it is used as the element type unchanged.
            Opcodes.AALOAD -> {
                // The element type of an array reference is its reduced type
                val elementType = value1.type.let { if (it is JavaArrayType) it.reducedType else it }
                maybeDeclareTemporaryValue(
                    operation,
                    expressionFactory.arrayLoad(elementType.java, value1, value2),
                )
            }
            Opcodes.IADD, Opcodes.LADD, Opcodes.FADD,
            Opcodes.DADD, Opcodes.ISUB, Opcodes.LSUB,
            Opcodes.FSUB, Opcodes.DSUB, Opcodes.IMUL,
            Opcodes.LMUL, Opcodes.FMUL, Opcodes.DMUL,
            Opcodes.IDIV, Opcodes.LDIV, Opcodes.FDIV,
            Opcodes.DDIV, Opcodes.IREM, Opcodes.LREM,
            Opcodes.FREM, Opcodes.DREM, Opcodes.ISHL,
            Opcodes.LSHL, Opcodes.ISHR, Opcodes.LSHR,
            Opcodes.IUSHR, Opcodes.LUSHR, Opcodes.IAND,
            Opcodes.LAND, Opcodes.IOR, Opcodes.LOR,
            Opcodes.IXOR, Opcodes.LXOR, Opcodes.LCMP,
            Opcodes.FCMPL, Opcodes.FCMPG, Opcodes.DCMPL,
            Opcodes.DCMPG,
            -> {
                maybeDeclareTemporaryValue(
                    operation,
                    expressionFactory.binary(OpcodeHelper.typeOf(opcode), opcode, value1, value2),
                )
            }
            // Two-operand branches compare the operands directly and, like the other branches,
            // produce a statement and no value.
            Opcodes.IF_ICMPEQ, Opcodes.IF_ICMPNE, Opcodes.IF_ICMPLT,
            Opcodes.IF_ICMPGE, Opcodes.IF_ICMPGT, Opcodes.IF_ICMPLE,
            Opcodes.IF_ACMPEQ, Opcodes.IF_ACMPNE,
            -> {
                val node = instruction as JumpInsnNode
                val expression = expressionFactory.binary(JavaBooleanType, opcode, value1, value2)
                val statement = statementFactory.ifStatement(node, expression)
                builderContext.addStatement(operation.label, statement)

                null
            }
            // value1 is the object reference and value2 the value stored into the field, following
            // the JVM operand order for PUTFIELD.
            Opcodes.PUTFIELD -> {
                val statement = statementFactory.putField(instruction as FieldInsnNode, value1, value2)
                builderContext.addStatement(operation.label, statement)

                null
            }
            else -> throw diagnosticHelper.unsupportedInstruction(OperationKind.BINARY, instruction)
        }
    }

    /**
     * Array stores take array reference, index and value in that order and only produce a
     * statement.
     */
    private fun resolveTernaryOperation(operation: TernaryOperationFrameValue): BoneValue? {
        @Suppress("MagicNumber")
        val instruction = operation.instruction
        val value1 = maybeDeclareTemporaryValue(operation, operation.value1.get())
        val value2 = maybeDeclareTemporaryValue(operation, operation.value2.get())
        val value3 = maybeDeclareTemporaryValue(operation, operation.value3.get())

        return when (instruction.opcode) {
            Opcodes.IASTORE, Opcodes.LASTORE, Opcodes.FASTORE,
            Opcodes.DASTORE, Opcodes.BASTORE, Opcodes.CASTORE,
            Opcodes.SASTORE, Opcodes.AASTORE,
            -> {
                val statement = statementFactory.arrayStore(value1, value2, value3)
                builderContext.addStatement(operation.label, statement)
                null
            }
            else -> throw diagnosticHelper.unsupportedInstruction(OperationKind.TERNARY, instruction)
        }
    }

    /**
     * Each argument is reduced in operand order. A standard invoke expression of void type becomes
     * a statement and yields null, a non-void one is reduced like any other expression, and any
     * other result, such as what the invokedynamic handler returns, comes back as is.
     */
    private fun resolveNaryOperation(operation: NaryOperationFrameValue): BoneValue? {
        @Suppress("MagicNumber")
        val instruction = operation.instruction
        val values = operation.values.map { maybeDeclareTemporaryValue(operation, it.get()) }

        val result = when (instruction.opcode) {
            Opcodes.INVOKEVIRTUAL, Opcodes.INVOKESPECIAL,
            Opcodes.INVOKESTATIC, Opcodes.INVOKEINTERFACE,
            -> expressionFactory.invoke(instruction as MethodInsnNode, values)
            // The handler receives the whole operation instead of the reduced values, so it reads
            // the operands on its own.
            Opcodes.INVOKEDYNAMIC -> invokeDynamicHandler.handle(operation)
            Opcodes.MULTIANEWARRAY ->
                maybeDeclareTemporaryValue(
                    operation,
                    expressionFactory.multiAnewArray(instruction as MultiANewArrayInsnNode, values),
                )
            else -> throw diagnosticHelper.unsupportedInstruction(OperationKind.NARY, instruction)
        }

        return when {
            result is StandardInvokeExpression -> {
                when (result.type) {
                    JavaVoidType -> {
                        builderContext.addStatement(operation.label, statementFactory.invoke(result))
                        null
                    }
                    else -> maybeDeclareTemporaryValue(operation, result)
                }
            }
            else -> result
        }
    }

    /**
     * The operand type is compared with the expected return type, but a mismatch is only logged at
     * trace level. An expression that is still an expression after reduction is first assigned to
     * a temporary, so the return statement always refers to a variable or a plain value, and that
     * variable or value is returned.
     */
    private fun resolveReturnOperation(operation: ReturnOperationFrameValue): BoneValue {
        val instruction = operation.instruction
        val value = maybeDeclareTemporaryValue(
            operation,
            operation.value.get(),
        )

        when (instruction.opcode) {
            Opcodes.IRETURN, Opcodes.LRETURN, Opcodes.FRETURN, Opcodes.DRETURN, Opcodes.ARETURN -> {
                val expected = operation.expected.get()
                if (value.type != expected.type) {
                    log.trace { "Return value type mismatch; given=$value, expected=$expected" }
                }
            }
            else -> throw diagnosticHelper.unsupportedInstruction(OperationKind.RETURN, instruction)
        }

        return when (value) {
            is BoneExpression -> {
                val temporaryVariable = declareTemporaryValue(operation.label, value)
                val statement = statementFactory.returnStatement(temporaryVariable)
                builderContext.addStatement(operation.label, statement)
                temporaryVariable
            }
            else -> {
                val statement = statementFactory.returnStatement(value)
                builderContext.addStatement(operation.label, statement)
                value
            }
        }
    }

    /**
     * Creates a temporary of the value's type, registers it, assigns the value to it in the
     * label's block and returns the temporary to stand in place of the value.
     */
    private fun declareTemporaryValue(label: BoneLabel, value: BoneValue): TemporaryVariable {
        val variable = variableManager.createTemporary(value.type.java)

        builderContext.addTemporaryVariable(variable)
        builderContext.addStatement(label, statementFactory.assign(variable, value))

        return variable
    }

    /**
     * Values that are not expressions pass through. For an expression, the copy operations reached
     * over Data edges from the operation are collected; if there is exactly one and it is a local
     * store or an array store, the expression is kept inline so the store takes it directly,
     * otherwise it is assigned to a new temporary.
     */
    private fun maybeDeclareTemporaryValue(operation: OperationFrameValue, value: BoneValue): BoneValue = when (value) {
        is BoneExpression -> {
            @Suppress("MagicNumber")
            val singleUse = instructions.graph.traverseOut(Data::class, CopyOperationFrameValue::class, operation)
                .singleOrNull()

            when {
                // Equivalent values assigned to a variable, so skip reducing to a variable
                // ISTORE, LSTORE, FSTORE, DSTORE, ASTORE, IASTORE..SASTORE
                singleUse != null && (
                    singleUse.instruction.opcode in (Opcodes.ISTORE..Opcodes.ASTORE) ||
                        singleUse.instruction.opcode in (Opcodes.IASTORE..Opcodes.SASTORE)
                    ) ->
                    value
                else -> declareTemporaryValue(operation.label, value)
            }
        }
        else -> value
    }

    /**
     * Folds the types pairwise through the compatibility resolver and returns the final type with
     * every reason seen along the way. The set is insertion ordered and the given type is added
     * last, so merge types {A} with given B start at A and resolve A with B; duplicates collapse,
     * so a single distinct type is returned with no reasons.
     */
    private fun resolveCompatibleType(
        given: JavaType,
        values: Set<FrameValue>,
    ): Pair<JavaType, Set<TypeCompatibilityReason>> {
        val types = values.mapTo(mutableSetOf()) { it.type }.apply { add(given) }
        val reasons = mutableSetOf<TypeCompatibilityReason>()

        val iter = types.iterator()
        // The set always holds at least the given type, so next() has an element.
        var type = iter.next()
        for (comparable in iter) {
            val result = typeCompatibilityResolver.resolve(type, comparable)
            reasons.add(result.reason)
            // The first incompatible pair aborts the whole fold with every type collected so far
            // reported.
            if (result.reason == TypeCompatibilityReason.INCOMPATIBLE) {
                throw IncompatibleTypesException(given, types)
            }
            type = result.type.java
        }

        return type to reasons
    }

    /**
     * Chooses the constant kind from the type its consumers expect: a 1 that feeds a boolean
     * operand becomes a boolean constant; any type outside the five int-like cases falls back to
     * an int constant.
     */
    private fun intLikeConstantOf(node: FrameValue, value: Int): ConstantValue {
        log.trace { "Creating int-like constant for: $node with value: $value" }
        val type = resolveIntLikeTypeOf(node, value)
        return when (type) {
            is JavaBooleanType -> constantManager.boolean(value)
            is JavaByteType -> constantManager.byte(value)
            is JavaCharType -> constantManager.char(value)
            is JavaShortType -> constantManager.short(value)
            is JavaIntType -> constantManager.int(value)
            else -> constantManager.int(value)
        }
    }

    /**
     * Exactly one related type is used as is, no related type defaults to int, and two or more
     * distinct types fail with an IllegalStateException.
     */
    private fun resolveIntLikeTypeOf(node: FrameValue, value: Int): JavaType {
        val types = typesRelatedToFrameValue(node)
        log.trace { "Related types: $types" }
        return when {
            types.size == 1 -> types.first()
            types.isNotEmpty() -> error("Unable to pick an appropriate int-like type from: $types")
            else -> JavaIntType
        }
    }

    /**
     * Takes the node and its successors in the value data graph, then for each operation directly
     * connected from the node reads the operand index from the INDEX tag on the connecting edge
     * and maps it to the declared type of that operand. Non-operations, operations with no
     * connecting edge and edges without an index contribute nothing; equal types from several
     * consumers collapse into one.
     */
    private fun typesRelatedToFrameValue(node: FrameValue): Set<JavaType> {
        val successorFrameValues = (valueDataGraph.successors(node) + node).toSet()
        val relevantFrameValueSubgraph = instructions.graph.subgraph(successorFrameValues, instructions.data.toSet())
        return successorFrameValues
            .map { frameValue ->
                when (frameValue) {
                    is OperationFrameValue -> {
                        val inEdges = relevantFrameValueSubgraph.edgesConnecting(node, frameValue)
                        when {
                            inEdges.any() -> {
                                // single() throws IllegalArgumentException if the node is
                                // connected to the same operation by more than one edge.
                                val edgeConnectingFrameValue = inEdges.single()
                                val index = edgeConnectingFrameValue.tags
                                    .find { it == StructureTags.INDEX }
                                    ?.value?.toInt()

                                when (index) {
                                    null -> null
                                    else -> typeOfDataAtIndexForOperationFrameValue(frameValue, index)
                                }
                            }
                            else -> null
                        }
                    }
                    else -> null
                }
            }
            .filterNotNull()
            .toSet()
    }

    /**
     * Maps an operand index to the type the instruction declares for it. CHECKCAST operand 0
     * yields the Object type, PUTFIELD index 1 and PUTSTATIC index 0 yield the field descriptor
     * type, and method invocations read argument types from the descriptor. Non-static calls shift
     * by one because index 0 is the receiver: INVOKEVIRTUAL with descriptor (IZ)V and index 2
     * gives argumentsTypes[1], boolean. Any other instruction yields null.
     */
    private fun typeOfDataAtIndexForOperationFrameValue(operation: OperationFrameValue, index: Int): JavaType? {
        return if (index == 0 && operation.instruction is TypeInsnNode && operation.instruction.opcode == Opcodes.CHECKCAST) {
            typeFactory.create(AsmType.getType(JavaObject.descriptor))
        } else if (operation.instruction is FieldInsnNode && (index == 1 && operation.instruction.opcode == Opcodes.PUTFIELD || index == 0 && operation.instruction.opcode == Opcodes.PUTSTATIC)) {
            typeFactory.create(AsmType.getType(operation.instruction.desc))
        } else {
            if (operation.instruction is MethodInsnNode) {
                val argumentsTypes = AsmType.getArgumentTypes(operation.instruction.desc)

                if (operation.instruction.opcode == Opcodes.INVOKESTATIC) {
                    typeFactory.create(argumentsTypes[index])
                } else {
                    typeFactory.create(argumentsTypes[index - 1])
                }
            } else {
                if (operation.instruction is InvokeDynamicInsnNode) {
                    val argumentsTypes = AsmType.getArgumentTypes(operation.instruction.desc)

                    // An invokedynamic has no receiver, so index 0 is its first argument.
                    typeFactory.create(argumentsTypes[index])
                } else {
                    null
                }
            }
        }
    }

    /**
     * The logger is shared by all instances; the trace messages are built in lambdas, so they are
     * only formatted when trace logging is on.
     */
    companion object {
        private val log: KLogger = KotlinLogging.logger {}
    }
}
