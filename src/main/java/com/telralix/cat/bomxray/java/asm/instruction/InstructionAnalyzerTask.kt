/*
 * Drives ASM's Analyzer over one method to fill the instruction builder context. run first
 * registers labels, local-variable metadata, exception handlers and every instruction node, and
 * only then starts the analysis, because the interpreter looks up each instruction's block label
 * in that context. The analyzer subclass turns ASM's control-flow callbacks into control and
 * exception-control edges and numbers the frames it creates. The interpreter subclass types and
 * records each value ASM asks for. Both inner classes share the method, the type factory and the
 * one context.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.BoneExceptionHandler
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.label.BoneScope
import com.telralix.cat.bomxray.common.task.Task
import com.telralix.cat.bomxray.common.task.TaskContext
import com.telralix.cat.bomxray.java.asm.DiagnosticHelper
import com.telralix.cat.bomxray.java.asm.MethodContextFactory
import com.telralix.cat.bomxray.java.asm.bone.BoneLabelManager
import com.telralix.cat.bomxray.java.asm.skeleton.JavaTypeFactory
import com.telralix.cat.bomxray.java.type.JavaArrayType
import com.telralix.cat.bomxray.java.type.JavaIntType
import com.telralix.cat.bomxray.java.type.JavaType
import com.telralix.cat.bomxray.java.type.JavaVoidType
import mu.KotlinLogging
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.FieldInsnNode
import org.objectweb.asm.tree.IntInsnNode
import org.objectweb.asm.tree.InvokeDynamicInsnNode
import org.objectweb.asm.tree.LdcInsnNode
import org.objectweb.asm.tree.MethodInsnNode
import org.objectweb.asm.tree.MethodNode
import org.objectweb.asm.tree.MultiANewArrayInsnNode
import org.objectweb.asm.tree.TryCatchBlockNode
import org.objectweb.asm.tree.TypeInsnNode
import org.objectweb.asm.tree.VarInsnNode
import org.objectweb.asm.tree.analysis.Analyzer
import org.objectweb.asm.tree.analysis.Interpreter
import java.util.IdentityHashMap

/**
 * Fills the [InstructionsBuilderContext] for one method: labels, local-variable metadata, exception handlers, every
 * instruction, control and exception-control edges, and the frame values that ASM's [Analyzer] computes.
 *
 * The interpreter's merge keeps the value that reached a frame first and records the other one as merged with it. No
 * frame ever changes, so the analyzer executes each reachable instruction exactly once and each instruction creates
 * its operation values once. Unreachable instructions get no edges and no values.
 */
class InstructionAnalyzerTask(
    private val typeFactory: JavaTypeFactory,
    private val methodContextFactory: MethodContextFactory,
    private val className: String,
    private val method: MethodNode,
) : Task {
    companion object {
        private val log = KotlinLogging.logger {}
    }

    override fun run(context: TaskContext) {
        val builderContext = context.attributes.require<InstructionsBuilderContext>()
        // The method context seeds the label manager, which must be initialised before any label
        // lookup below.
        val methodContext = methodContextFactory.create(className, method)
        val labelManager = BoneLabelManager().apply { init(methodContext) }

        log.trace { "Analyze: $methodContext" }

        builderContext.init(methodContext, labelManager)
        builderContext.maxLocals = method.maxLocals

        // A method without a local-variable table yields no metadata; each entry's descriptor
        // becomes a model type, and its start and end labels become its scope.
        method.localVariables.orEmpty().forEach { variable ->
            builderContext.addLocalVariableMetadata(
                variable.name,
                typeFactory.create(Type.getType(variable.desc)),
                BoneScope(labelManager[variable.start], labelManager[variable.end]),
                variable.index,
            )
        }

        // The instance returned is kept per block: the context's set drops an equal handler, but still returns the new
        // one, which is the one the exception-control edges must carry.
        val exceptionHandlers = IdentityHashMap<TryCatchBlockNode, BoneExceptionHandler>()
        // A block with a null type catches everything: it gets Throwable as its type and the flag
        // set to true.
        method.tryCatchBlocks.orEmpty().forEach { block ->
            exceptionHandlers[block] = builderContext.addExceptionHandler(
                typeFactory.create(Type.getObjectType(block.type ?: "java/lang/Throwable")),
                labelManager[block.handler],
                BoneScope(labelManager[block.start], labelManager[block.end]),
                block.type == null,
            )
        }

        // Labels, line numbers and frames are instructions too, so indices match the instruction list.
        method.instructions.forEachIndexed { index, node ->
            builderContext.addInstruction(node, index, labelManager[node])
        }

        // The interpreter and the analyzer share one diagnostic helper built on the same label
        // manager.
        val diagnosticHelper = DiagnosticHelper(labelManager)
        val interpreter = FrameValueInterpreter(builderContext, labelManager, diagnosticHelper)
        // analyze runs the interpreter callbacks below; it needs the instruction map filled above,
        // since labelOf uses getValue and would throw for an unknown node.
        FrameValueAnalyzer(interpreter, builderContext, exceptionHandlers, diagnosticHelper).analyze(className, method)
    }

    /**
     * Records the control-flow edges ASM finds and builds frames of the instruction package's [Frame] class.
     */
    private inner class FrameValueAnalyzer(
        interpreter: FrameValueInterpreter,
        private val builderContext: InstructionsBuilderContext,
        private val exceptionHandlers: Map<TryCatchBlockNode, BoneExceptionHandler>,
        private val diagnosticHelper: DiagnosticHelper,
    ) : Analyzer<FrameValue>(interpreter) {
        /**
         * Counts frames across both newFrame overloads, so copied frames get their own id too.
         */
        private var nextFrameId = 0

        override fun newFrame(numLocals: Int, numStack: Int): org.objectweb.asm.tree.analysis.Frame<FrameValue> =
            Frame(diagnosticHelper, nextFrameId++, numLocals, numStack)

        override fun newFrame(
            frame: org.objectweb.asm.tree.analysis.Frame<out FrameValue>
        ): org.objectweb.asm.tree.analysis.Frame<FrameValue> =
            Frame(diagnosticHelper, nextFrameId++, frame)

        override fun newControlFlowEdge(insnIndex: Int, successorIndex: Int) {
            // ASM passes positions in method.instructions; they are turned back into the nodes the
            // context was filled with.
            builderContext.addControlEdge(method.instructions[insnIndex], method.instructions[successorIndex])
        }

        override fun newControlFlowExceptionEdge(insnIndex: Int, tryCatchBlock: TryCatchBlockNode): Boolean {
            builderContext.addExceptionControlEdge(
                method.instructions[insnIndex],
                tryCatchBlock.handler,
                exceptionHandlers.getValue(tryCatchBlock),
            )
            // Returning true tells ASM to take the edge into account, so the handler's frame
            // receives this instruction's state.
            return true
        }
    }

    /**
     * Creates the frame values of the method and adds them to the context: parameters, the return type and exceptions
     * as values, everything an instruction computes as an operation, and merges at control-flow joins.
     */
    private inner class FrameValueInterpreter(
        private val builderContext: InstructionsBuilderContext,
        private val labelManager: BoneLabelManager,
        private val diagnosticHelper: DiagnosticHelper,
    ) : Interpreter<FrameValue>(Opcodes.ASM9) {
        /**
         * One value per try-catch block, although ASM asks for one for each instruction the block covers.
         */
        private val exceptionValues = IdentityHashMap<TryCatchBlockNode, ExceptionFrameValue>()

        /**
         * The instruction's block label from the context; throws for a node that was never added.
         */
        private fun labelOf(instruction: AbstractInsnNode): BoneLabel =
            builderContext.instructions.getValue(instruction).block

        /**
         * Registers the operation and returns it with its precise type, so each factory below can
         * record and return in one step.
         */
        private fun <T : OperationFrameValue> add(operation: T): T =
            operation.also { builderContext.addOperation(it) }

        /**
         * Every value ASM needs has its own factory below; only the missing return value of a void method comes here.
         */
        override fun newValue(type: Type?): FrameValue? =
            if (type == Type.VOID_TYPE) null else error("Unexpected request for a value of type: $type")

        override fun newParameterValue(isInstanceMethod: Boolean, local: Int, type: Type): FrameValue =
            ParameterFrameValue(isInstanceMethod, local, typeFactory.create(type))
                .also { builderContext.addValue(it) }

        /**
         * The return-type value is recorded for void methods too, but ASM is given null for them: its RETURN accepts
         * no return value.
         */
        override fun newReturnTypeValue(type: Type): FrameValue? {
            // Recorded before the void check, so every analysed method has a return-type value in
            // the context.
            val value = ReturnTypeFrameValue(typeFactory.create(type))
            builderContext.addValue(value)
            return if (type.sort == Type.VOID) null else value
        }

        /**
         * Empty slots are not added to the context; merge also ignores them.
         */
        override fun newEmptyValue(local: Int): FrameValue = EmptyFrameValue(local)

        /**
         * The slot is the local the handler stores the exception into, or the number of locals when the handler does
         * not store it.
         */
        override fun newExceptionValue(
            tryCatchBlockNode: TryCatchBlockNode,
            handlerFrame: org.objectweb.asm.tree.analysis.Frame<FrameValue>,
            exceptionType: Type,
        ): FrameValue = exceptionValues.getOrPut(tryCatchBlockNode) {
            // The block is resolved once, and later requests reuse the value, so the handler frame
            // of the first request fixes the slot. Labels, line numbers and frames have a negative
            // opcode and are skipped to reach the handler's first real instruction.
            var next: AbstractInsnNode? = tryCatchBlockNode.handler.next
            while (next != null && next.opcode < 0) {
                next = next.next
            }
            // For example, a handler made of a label, a line number and ASTORE 3 gives slot 3; a
            // handler beginning with POP gives handlerFrame.locals, the first index past the
            // locals.
            val slot = (next as? VarInsnNode)?.takeIf { it.opcode == Opcodes.ASTORE }?.`var` ?: handlerFrame.locals

            ExceptionFrameValue(
                slot,
                typeFactory.create(exceptionType),
                BoneScope(labelManager[tryCatchBlockNode.start], labelManager[tryCatchBlockNode.end]),
                labelManager[tryCatchBlockNode.handler],
                tryCatchBlockNode.type == null,
            ).also { builderContext.addValue(it) }
        }

        override fun newOperation(insn: AbstractInsnNode): FrameValue {
            // Constant-pushing opcodes from ACONST_NULL to SIPUSH take their type from the opcode
            // alone; LDC is typed from its constant, GETSTATIC from the field descriptor and NEW
            // from the class it creates.
            val type: JavaType = when (insn.opcode) {
                in Opcodes.ACONST_NULL..Opcodes.SIPUSH -> OpcodeHelper.typeOf(insn.opcode)
                Opcodes.LDC -> typeFactory.create(insn as LdcInsnNode)
                Opcodes.GETSTATIC -> typeFactory.create(Type.getType((insn as FieldInsnNode).desc))
                Opcodes.NEW -> typeFactory.create(Type.getObjectType((insn as TypeInsnNode).desc))
                else -> throw diagnosticHelper.unsupportedInstruction(OperationKind.NOARG, insn)
            }
            return add(NewOperationFrameValue(insn, labelOf(insn), type))
        }

        /**
         * Loads, stores, DUP variants and SWAP. The copy has the type of the value copied.
         */
        override fun copyOperation(insn: AbstractInsnNode, value: FrameValue): FrameValue =
            when (insn.opcode) {
                in Opcodes.ILOAD..Opcodes.ALOAD,
                in Opcodes.ISTORE..Opcodes.ASTORE,
                in Opcodes.DUP..Opcodes.SWAP,
                -> add(CopyOperationFrameValue(insn, labelOf(insn), value.type, value))
                else -> throw diagnosticHelper.unsupportedInstruction(OperationKind.COPY, insn)
            }

        /**
         * Operations that push nothing (branches, switches, returns, PUTSTATIC, ATHROW, monitors) are void-typed and
         * still recorded; ASM discards the result.
         */
        override fun unaryOperation(insn: AbstractInsnNode, value: FrameValue): FrameValue {
            val type: JavaType = when (val opcode = insn.opcode) {
                in Opcodes.INEG..Opcodes.DNEG,
                in Opcodes.I2L..Opcodes.I2S,
                in Opcodes.IFEQ..Opcodes.IFLE,
                Opcodes.TABLESWITCH, Opcodes.LOOKUPSWITCH,
                in Opcodes.IRETURN..Opcodes.DRETURN,
                Opcodes.PUTSTATIC, Opcodes.ARRAYLENGTH, Opcodes.ATHROW,
                Opcodes.MONITORENTER, Opcodes.MONITOREXIT,
                Opcodes.IFNULL, Opcodes.IFNONNULL,
                -> OpcodeHelper.typeOf(opcode)
                // ARETURN is typed by the returned value, not by the method's declared return
                // type.
                Opcodes.ARETURN -> value.type
                Opcodes.GETFIELD -> typeFactory.create(Type.getType((insn as FieldInsnNode).desc))
                // The operand is the primitive element code; the result is always one-dimensional.
                Opcodes.NEWARRAY -> JavaArrayType(OpcodeHelper.arrayElementTypeOf((insn as IntInsnNode).operand), 1)
                Opcodes.ANEWARRAY ->
                    typeFactory.create(Type.getType("[" + Type.getObjectType((insn as TypeInsnNode).desc).descriptor))
                Opcodes.CHECKCAST -> typeFactory.create(Type.getObjectType((insn as TypeInsnNode).desc))
                // The JVM pushes an int for INSTANCEOF.
                Opcodes.INSTANCEOF -> JavaIntType
                else -> throw diagnosticHelper.unsupportedInstruction(OperationKind.UNARY, insn)
            }
            return add(UnaryOperationFrameValue(insn, labelOf(insn), type, value))
        }

        override fun binaryOperation(insn: AbstractInsnNode, value1: FrameValue, value2: FrameValue): FrameValue {
            val type: JavaType = when (val opcode = insn.opcode) {
                // The element type of a known array type via reducedType; when value1 is not typed
                // as an array, its own type is used instead.
                Opcodes.AALOAD -> (value1.type as? JavaArrayType)?.reducedType ?: value1.type
                in Opcodes.IALOAD..Opcodes.SALOAD,
                in Opcodes.IADD..Opcodes.LXOR,
                in Opcodes.LCMP..Opcodes.DCMPG,
                in Opcodes.IF_ICMPEQ..Opcodes.IF_ACMPNE,
                Opcodes.PUTFIELD,
                -> OpcodeHelper.typeOf(opcode)
                else -> throw diagnosticHelper.unsupportedInstruction(OperationKind.BINARY, insn)
            }
            return add(BinaryOperationFrameValue(insn, labelOf(insn), type, value1, value2))
        }

        override fun ternaryOperation(
            insn: AbstractInsnNode,
            value1: FrameValue,
            value2: FrameValue,
            value3: FrameValue,
        ): FrameValue = when (insn.opcode) {
            in Opcodes.IASTORE..Opcodes.SASTORE ->
                add(TernaryOperationFrameValue(insn, labelOf(insn), JavaVoidType, value1, value2, value3))
            else -> throw diagnosticHelper.unsupportedInstruction(OperationKind.TERNARY, insn)
        }

        /**
         * Invocations have their return type, void included; the receiver of a non-static call is the first value.
         */
        override fun naryOperation(insn: AbstractInsnNode, values: List<FrameValue>): FrameValue {
            // Method and invokedynamic descriptors give their return type; for MULTIANEWARRAY the
            // descriptor is already the array type.
            val type: JavaType = when (insn) {
                is MethodInsnNode -> typeFactory.create(Type.getReturnType(insn.desc))
                is InvokeDynamicInsnNode -> typeFactory.create(Type.getReturnType(insn.desc))
                is MultiANewArrayInsnNode -> typeFactory.create(Type.getType(insn.desc))
                else -> throw diagnosticHelper.unsupportedInstruction(OperationKind.NARY, insn)
            }
            // A copy of ASM's operand list is stored on the value.
            return add(NaryOperationFrameValue(insn, labelOf(insn), type, values.toList()))
        }

        /**
         * ASM has just passed the same instruction to [unaryOperation]; the context pairs the two.
         */
        override fun returnOperation(insn: AbstractInsnNode, value: FrameValue, expected: FrameValue) {
            // The value is typed by the expected return-type value, and both the returned value
            // and the expected one are kept.
            builderContext.addReturnOperation(
                ReturnOperationFrameValue(insn, labelOf(insn), expected.type, value, expected)
            )
        }

        /**
         * Keeps the value that arrived first, so frames never change, and records the other as merged with it. Empty
         * slots are neither merged nor recorded.
         */
        override fun merge(value1: FrameValue, value2: FrameValue): FrameValue {
            // An identical pair means the frames already agree; only distinct, non-empty values
            // are recorded as merged.
            if (value1 !== value2 && value1 !is EmptyFrameValue && value2 !is EmptyFrameValue) {
                builderContext.mergeValue(value1, value2)
            }
            return value1
        }
    }
}
