/*
 * Frame value node for returning a value, tying the returned operand to the method's expected
 * return value; it reuses OperationFrameValue for the instruction, label and type and keeps both
 * operands as fields.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.common.Objects
import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.java.asm.BasicDiagnosticHelper
import com.telralix.cat.bomxray.java.type.JavaType
import org.objectweb.asm.tree.AbstractInsnNode

/**
 * The return of a value: [value] is the unary operation of the *RETURN instruction and [expected]
 * the method's return-type value. Only [value] is listed in values; the graph builder joins
 * [expected] by its own edge.
 */
@Node(labels = [ReturnOperationFrameValue.LABEL, "FrameValue"])
class ReturnOperationFrameValue(
    instruction: AbstractInsnNode,
    label: BoneLabel,
    type: JavaType,
    val value: FrameValue,
    val expected: FrameValue,
) : OperationFrameValue(instruction, label, type) {

    override var values: List<FrameValue> = listOf(value)

    /**
     * Both operands are printed through Objects.identityOf rather than passed in directly, and the
     * instruction through BasicDiagnosticHelper.describe.
     */
    override fun toString(): String =
        ToStringBuilder.create(this)
            .add("instruction", BasicDiagnosticHelper.describe(instruction))
            .add("label", label)
            .add("type", type)
            .add("value", Objects.identityOf(value))
            .add("expected", Objects.identityOf(expected))
            .build()

    companion object {
        const val LABEL = "ReturnOperation"
    }
}
