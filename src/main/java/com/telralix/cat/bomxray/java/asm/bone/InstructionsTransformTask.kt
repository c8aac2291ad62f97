/*
 * Turns a method's analysed instruction graph into bone variables, values and statements recorded
 * in the BonesBuilderContext taken from the task context. run first groups frame values into webs
 * keyed by slot and web index, gives each web one compatible type and one parameter or local
 * variable, and stores every value's variable in frameValuesToVariables. That map is handed to an
 * InstructionBoneValueResolver, which resolves values in control-flow order. The method's
 * signature, parameters, return type and exception handlers are then declared, and finally labels,
 * locations, GOTO and void RETURN are emitted label by label. builderContext, instructions and
 * valueResolver are lateinit and assigned inside run, so the private helpers only work after run
 * has set them.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.google.common.base.Stopwatch
import com.google.common.collect.HashMultimap
import com.telralix.cat.bomxray.bone.graph.ControlFlowEdge
import com.telralix.cat.bomxray.bone.graph.DataTags
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.bone.variable.BoneVariable
import com.telralix.cat.bomxray.bone.variable.TemporaryVariable
import com.telralix.cat.bomxray.bone.variable.tagTypeCompatibilityReason
import com.telralix.cat.bomxray.common.task.Task
import com.telralix.cat.bomxray.common.task.TaskContext
import com.telralix.cat.bomxray.graph.depthFirstIterator
import com.telralix.cat.bomxray.graph.extract
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.tag.getTag
import com.telralix.cat.bomxray.graph.tag.hasTag
import com.telralix.cat.bomxray.java.asm.DiagnosticHelper
import com.telralix.cat.bomxray.java.asm.instruction.FrameInstruction
import com.telralix.cat.bomxray.java.asm.instruction.FrameValue
import com.telralix.cat.bomxray.java.asm.instruction.Instruction
import com.telralix.cat.bomxray.java.asm.instruction.Instructions
import com.telralix.cat.bomxray.java.asm.instruction.JumpInstruction
import com.telralix.cat.bomxray.java.asm.instruction.LabelInstruction
import com.telralix.cat.bomxray.java.asm.instruction.LocationInstruction
import com.telralix.cat.bomxray.java.asm.instruction.OperationFrameValue
import com.telralix.cat.bomxray.java.asm.instruction.ParameterFrameValue
import com.telralix.cat.bomxray.java.asm.skeleton.JavaTypeFactory
import com.telralix.cat.bomxray.java.asm.skeleton.MemberHandleFactory
import com.telralix.cat.bomxray.java.type.JavaType
import com.telralix.cat.bomxray.java.type.java
import com.telralix.cat.bomxray.skeleton.graph.SkeletonNode
import com.telralix.cat.bomxray.skeleton.type.IncompatibleTypesException
import com.telralix.cat.bomxray.skeleton.type.TypeCompatibilityReason
import com.telralix.cat.bomxray.skeleton.type.TypeCompatibilityResolver
import mu.KLogger
import mu.KotlinLogging
import org.objectweb.asm.Opcodes

/**
 * A Task whose run requires a BonesBuilderContext attribute in the context and fails through
 * require when it is absent.
 */
class InstructionsTransformTask(
  private var diagnosticHelper: DiagnosticHelper,
  private var typeFactory: JavaTypeFactory,
  private val typeCompatibilityResolver: TypeCompatibilityResolver,
  private var variableManager: BoneVariableManager,
  private var constantManager: BoneConstantManager,
  private var memberHandleFactory: MemberHandleFactory,
  private var expressionFactory: BoneExpressionFactory,
  private var statementFactory: BoneStatementFactory,
  private var invokeDynamicHandler: InvokeDynamicHandler,
) : Task {
  private lateinit var builderContext: BonesBuilderContext
  private lateinit var instructions: Instructions
  private lateinit var valueResolver: InstructionBoneValueResolver
  /**
   * Filled in run with one entry per frame value found in a web; run never clears it, so reusing
   * the instance keeps entries from earlier runs.
   */
  private val frameValuesToVariables: MutableMap<FrameValue, BoneVariable> = mutableMapOf()

  override fun run(context: TaskContext) {
    builderContext = context.attributes.require(BonesBuilderContext::class)
    instructions = builderContext.instructions

    val webs = calculateWebs()

    // keySet yields each distinct (slot, web) pair once, and webs[key] returns every frame value
    // put under it.
    for ((slot, webIndex) in webs.keySet()) {
      val valuesForWeb = webs[slot to webIndex]
      val (type, reasons) = resolveCompatibleType(valuesForWeb)

      // A web holding a parameter value becomes that parameter; single throws if one web collects
      // more than one ParameterFrameValue.
      val variable =
        if (valuesForWeb.filterIsInstance<ParameterFrameValue>().any()) {
          val parameterFrameValue = valuesForWeb.filterIsInstance<ParameterFrameValue>().single()
          variableManager
            .createParameter(parameterFrameValue.index, type)
            .also {
              it.tagTypeCompatibilityReason(reasons)
              builderContext.addParameterVariable(it, instructions.localVariableMetadataOf(parameterFrameValue))
            }
        } else {
          // Values here were stored under an operation value's checked slot, so first finds one,
          // and its metadata describes the local.
          val frameValueWithSlot = valuesForWeb.first { it.slot != null }
          variableManager
            .createLocal(slot, webIndex, type)
            .also {
              it.tagTypeCompatibilityReason(reasons)
              builderContext.addLocalVariable(it, instructions.localVariableMetadataOf(frameValueWithSlot))
            }
        }
      // A value with different DEFINES and USES webs sits under two keys, so the web iterated
      // later overwrites its entry.
      valuesForWeb.forEach { frameValuesToVariables[it] = variable }
    }

    valueResolver =
      InstructionBoneValueResolver(
        diagnosticHelper,
        typeFactory,
        typeCompatibilityResolver,
        variableManager,
        constantManager,
        memberHandleFactory,
        expressionFactory,
        statementFactory,
        invokeDynamicHandler,
        instructions,
        builderContext,
        frameValuesToVariables,
      )
    // Needs the map filled above, because the resolver reads the variables of frame values from
    // it.
    resolveValues()

    declareMethod()

    // Statements are emitted per label, in the order of instructions.labels and then of each
    // label's instructions.
    instructions.labels
      .forEach { label ->
        instructions.instructionsOf(label).forEach { instruction -> processInstruction(instruction) }
      }
  }

  private fun calculateWebs(): HashMultimap<Pair<Int, Int>, FrameValue> {
    // We need "1 variable to n value" mapping.
    // the only relation we have is variable index and a web number.
    // A web is the collection of values related to their usage.
    // In other words, the web number defines a lifecycle of a set of values.
    // A web number is based on the usage of a variable before being redefined.
    // So, before being redefined, a variable's web will not change.
    val webs = HashMultimap.create<Pair<Int, Int>, FrameValue>()

    for (parameterFrameValue in instructions.parameters) {
      val (defWeb, useWeb) = defAndUseWebIndices(parameterFrameValue)
      // Parameters are keyed by their index, under both the web they define and the web they use.
      defWeb?.also { webs.put(parameterFrameValue.index to it, parameterFrameValue) }
      // When the defined and used webs are equal, HashMultimap keeps only one copy of the value
      // under that key.
      useWeb?.also { webs.put(parameterFrameValue.index to it, parameterFrameValue) }
    }

    for (frameValue in instructions.operationValues) {
      val (defWeb, useWeb) = defAndUseWebIndices(frameValue)
      // A slot could be occupied by ParameterFrameValue or OperationFrameValue.
      // Scan for DEFINES and USES tags to find the web.
      defWeb?.also {
        // An operation value carrying a web tag but no slot fails here with IllegalStateException.
        val slot = checkNotNull(frameValue.slot)
        webs.put(slot to it, frameValue)
      }
      useWeb?.also {
        val slot = checkNotNull(frameValue.slot)
        webs.put(slot to it, frameValue)
      }
    }
    return webs
  }

  /**
   * Web tags live on the instruction node that produces the value, not on the value itself.
   */
  private fun defAndUseWebIndices(value: OperationFrameValue): Pair<Int?, Int?> {
    val instruction = instructions.instructionOf(value.instruction)
    return defAndUseWebIndices(instruction)
  }

  private fun defAndUseWebIndices(node: SkeletonNode): Pair<Int?, Int?> {
    // hasTag guards getTag, and the tag value is parsed with toInt; a node tagged DEFINES "2" with
    // no USES tag yields (2, null).
    val definesWeb = node.takeIf { it.hasTag(DataTags.DEFINES) }?.getTag(DataTags.DEFINES)?.value?.toInt()
    val usesWeb = node.takeIf { it.hasTag(DataTags.USES) }?.getTag(DataTags.USES)?.value?.toInt()
    return definesWeb to usesWeb
  }

  /**
   * Folds the web's distinct types pairwise: for types A, B, C it resolves A with B to T1, then T1
   * with C; a single type returns with no reasons.
   */
  private fun resolveCompatibleType(values: Set<FrameValue>): Pair<JavaType, Set<TypeCompatibilityReason>> {
    // linkedSetOf keeps first-seen order and drops repeated types, so the fold order follows
    // iteration of the web's values.
    val types = values.mapTo(linkedSetOf()) { it.type }

    val reasons = mutableSetOf<TypeCompatibilityReason>()
    val iter = types.iterator()
    var type = iter.next()
    while (iter.hasNext()) {
      val comparable = iter.next()
      val result = typeCompatibilityResolver.resolve(type, comparable)
      reasons.add(result.reason)
      if (result.reason == TypeCompatibilityReason.INCOMPATIBLE) {
        // Stops on the first incompatible pair, reporting all types of the web.
        throw IncompatibleTypesException(types)
      }
      // The resolved type becomes the left side of the next comparison.
      type = result.type.java
    }
    return type to reasons
  }

  private fun resolveValues() {
    val watch = Stopwatch.createStarted()
    log.trace { "Resolving values" }

    val values =
      if (instructions.data.any()) {
        val graph = instructions.graph
        val valueDataGraph = graph.extract(instructions.values, instructions.data)
        // Filter and put control flow connected values in order
        val sortRange = instructions.instructions + SentinelLabel.ENTRY_LABEL
        val instructionControlGraph = instructions.graph.extract(sortRange, instructions.graph.types.find(ControlFlowEdge::class))
        val instructionToValues = instructions.operationValues.groupBy { it.instruction }
        // Without data edges between values, control-flow ordering is skipped and only
        // instructions.values is used.
        if (valueDataGraph.edgeCount != 0) {
          val valuesOrderedByInstruction =
            instructionControlGraph
              .depthFirstIterator(SentinelLabel.ENTRY_LABEL)
              .filter { it !is SentinelLabel }
              .map { it as Instruction }
              .filter { it.instruction in instructionToValues }
              .flatMap { instructionToValues.getValue(it.instruction) }
          // instructions.values come first, followed by operation values in depth-first order from
          // the entry label, grouped by their producing instruction.
          instructions.values + valuesOrderedByInstruction
        } else {
          instructions.values
        }
      } else {
        // Skip if we have no DataEdge
        instructions.values
      }

    values.forEach { value ->
      log.trace { "Resolve: $value" }
      // Values the resolver returns null for are skipped and never reach the context.
      valueResolver.resolveOrNull(value)?.also { resolved ->
        log.trace { "Add value: $resolved" }
        builderContext.maybeAddValue(resolved)
      }
    }

    log.trace { "Resolved values; $watch" }
  }

  private fun declareMethod() {
    // The method is added before its local variable metadata, parameters, return type and
    // handlers.
    builderContext.addMethod(instructions.method)

    instructions.localVariables.forEach { builderContext.addLocalVariableMetadata(it) }

    instructions.parameters.forEach { param ->
      val value = param.get()
      // Fails with IllegalStateException when a parameter was not resolved to a BoneVariable.
      check(value is BoneVariable)
      // A TemporaryVariable is replaced by the web variable made in run; getValue throws if the
      // parameter had no DEFINES or USES tag and so sits in no web.
      when(value) {
        is TemporaryVariable -> builderContext.addParameter(param.index, frameValuesToVariables.getValue(param))
        else -> builderContext.addParameter(param.index, value)
      }
    }

    instructions.returns.getOrNull()?.also(builderContext::addReturnType)

    instructions.exceptionHandlers.forEach { builderContext.addExceptionHandler(it) }
  }

  private fun processInstruction(instruction: Instruction) {
    log.trace { "Instruction: ${instructions.describe(instruction)}" }

    // Only these kinds emit anything here; other instructions leave no statement in this method.
    when (instruction) {
      is LabelInstruction -> builderContext.addLabel(instruction.label)
      is LocationInstruction -> builderContext.addLocation(instruction.block, instruction.location)
      // No-op.
      is FrameInstruction -> {}
      else -> when {
        // GOTO is handled only when the instruction is a JumpInstruction, whose label becomes the
        // statement target.
        instruction.opcode == Opcodes.GOTO && instruction is JumpInstruction -> {
          val statement = statementFactory.gotoStatement(instruction.label)
          builderContext.addStatement(instruction.block, statement)
        }
        // Only the value-less RETURN opcode matches; IRETURN, ARETURN and the other
        // value-returning opcodes add no statement here.
        instruction.opcode == Opcodes.RETURN -> {
          builderContext.addStatement(
            instruction.block,
            statementFactory.returnStatement(),
          )
        }
      }
    }
  }

  companion object {
    private val log: KLogger = KotlinLogging.logger {}
  }
}
