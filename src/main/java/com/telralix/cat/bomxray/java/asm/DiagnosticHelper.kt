/*
 * Turns ASM labels, methods and instruction nodes into readable one-line strings for diagnostics,
 * and builds the exception for unsupported instructions. Label text comes from the injected
 * LabelResolver, and jump, switch and label nodes reuse it, so a label prints the same wherever it
 * appears. Instruction text is the node's class name and the OpcodeHelper opcode text, followed by
 * name=value pairs chosen by node type through the private append helper. The class is open, so
 * subclasses can extend it.
 */
package com.telralix.cat.bomxray.java.asm

import com.telralix.cat.bomxray.java.asm.instruction.OpcodeHelper
import com.telralix.cat.bomxray.java.asm.instruction.OperationKind
import com.telralix.cat.bomxray.java.asm.instruction.UnsupportedInstructionException
import org.objectweb.asm.Label
import org.objectweb.asm.Opcodes
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.FieldInsnNode
import org.objectweb.asm.tree.FrameNode
import org.objectweb.asm.tree.IincInsnNode
import org.objectweb.asm.tree.IntInsnNode
import org.objectweb.asm.tree.InvokeDynamicInsnNode
import org.objectweb.asm.tree.JumpInsnNode
import org.objectweb.asm.tree.LabelNode
import org.objectweb.asm.tree.LdcInsnNode
import org.objectweb.asm.tree.LineNumberNode
import org.objectweb.asm.tree.LookupSwitchInsnNode
import org.objectweb.asm.tree.MethodInsnNode
import org.objectweb.asm.tree.MethodNode
import org.objectweb.asm.tree.MultiANewArrayInsnNode
import org.objectweb.asm.tree.TableSwitchInsnNode
import org.objectweb.asm.tree.TypeInsnNode
import org.objectweb.asm.tree.VarInsnNode

open class DiagnosticHelper(private val labelResolver: LabelResolver) {
  fun describe(label: Label): String = labelResolver.apply(label)

  fun describe(method: MethodNode): String {
    return method.name + method.desc
  }

  /**
   * The output has the shape ClassName(opcodeText,name=value,...). Node types not matched below,
   * such as a plain InsnNode, get only the class name and the opcode text.
   */
  fun describe(instruction: AbstractInsnNode): String {
    val opcode = instruction.opcode
    val buff = StringBuilder()
    buff.append(instruction.javaClass.simpleName).append('(')
    buff.append(OpcodeHelper.describe(opcode))

    // IINC nodes and unknown frame types throw IllegalStateException through error. IINC is
    // expected to have been rewritten into plain loads and stores first, as IincExpander does.
    when (instruction) {
      is FrameNode -> append(buff,
        "type", describeFrameType(instruction.type),
        "locals", instruction.local?.map { if (it != null) "$it: ${it.javaClass.name}" else "null"},
        "stack", instruction.stack?.map { if (it != null) "$it: ${it.javaClass.name}" else "null"}
        )
      is FieldInsnNode -> append(buff, "owner", instruction.owner, "name", instruction.name, "desc", instruction.desc)
      is IincInsnNode -> error("Unexpected IINC instruction; IINC instructions should be replaced")
      is IntInsnNode -> append(buff, "operand", instruction.operand)
      is InvokeDynamicInsnNode -> append(buff, "name", instruction.name, "desc", instruction.desc)
      is JumpInsnNode -> append(buff, "label", describe(instruction.label.label))
      is LabelNode -> append(buff, "label", describe(instruction.label))
      is LdcInsnNode -> append(buff, "cst", instruction.cst)
      is LineNumberNode -> append(buff, "line", instruction.line)
      is LookupSwitchInsnNode -> {
        // Keys print through List.toString, e.g. [1, 5], while the labels are joined with ", "
        // using the resolver's text.
        append(buff,
          "dflt", describe(instruction.dflt.label),
          "keys", instruction.keys,
          "labels", instruction.labels.joinToString { describe(it.label) }
          )
      }
      is MethodInsnNode -> {
        append(buff, "owner", instruction.owner, "name", instruction.name, "desc", instruction.desc, "itf", instruction.itf)
      }
      is MultiANewArrayInsnNode -> {
        append(buff, "desc", instruction.desc, "dims", instruction.dims)
      }
      is TableSwitchInsnNode -> {
        append(buff,
          "min", instruction.min, "max", instruction.max,
          "dflt", describe(instruction.dflt.label),
          "labels", instruction.labels.joinToString { describe(it.label) }
          )
      }
      is TypeInsnNode -> append(buff, "desc", instruction.desc)
      is VarInsnNode -> append(buff, "var", instruction.`var`)
    }

    buff.append(')')

    return buff.toString()
  }

  /**
   * Throws the exception directly rather than returning it, so no call ever gets a value back. The
   * exception carries the kind, the node and the describe text.
   */
  fun unsupportedInstruction(kind: OperationKind, instruction: AbstractInsnNode): UnsupportedInstructionException {
    throw UnsupportedInstructionException(kind, instruction, describe(instruction))
  }

  /**
   * Maps the FrameNode type constants to their names. Any other value throws
   * IllegalStateException.
   */
  private fun describeFrameType(type: Int): String {
    return when (type) {
      Opcodes.F_APPEND -> "APPEND"
      Opcodes.F_CHOP -> "CHOP"
      Opcodes.F_FULL -> "FULL"
      Opcodes.F_NEW -> "NEW"
      Opcodes.F_SAME -> "SAME"
      Opcodes.F_SAME1 -> "SAME1"
      else -> error("Unknown frame type: $type")
    }
  }

  // values are name/value pairs
  private fun append(buff: StringBuilder, vararg values: Any?) {
    // The leading comma separates the pairs from the opcode text. For example, ("var", 3, "x",
    // null) adds ",var=3,x=null".
    buff.append(',')
    val iter = values.iterator()
    while (iter.hasNext()) {
      val name = iter.next()
      // An odd number of values makes this next() throw NoSuchElementException.
      val value = iter.next()
      buff.append(name).append('=').append(value)
      if (iter.hasNext()) buff.append(',')
    }
  }
}
