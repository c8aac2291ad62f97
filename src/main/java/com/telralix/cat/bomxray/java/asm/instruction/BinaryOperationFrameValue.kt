package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.common.Objects
import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.java.asm.BasicDiagnosticHelper
import com.telralix.cat.bomxray.java.type.JavaType
import org.objectweb.asm.tree.AbstractInsnNode

/**
 * A frame value produced by a binary operation, holding its two operand values.
 */
@Node(labels = [BinaryOperationFrameValue.LABEL, "FrameValue"])
class BinaryOperationFrameValue(
    instruction: AbstractInsnNode,
    label: BoneLabel,
    type: JavaType,
    value1: FrameValue,
    value2: FrameValue
) : OperationFrameValue(instruction, label, type) {

    var value1 = value1

    var value2 = value2

    /**
     * Built once from the constructor arguments, so assigning value1 or value2 later does not
     * change values.
     */
    override var values = listOf(value1, value2)

    /**
     * Operands go through Objects.identityOf rather than their own toString, so nested frame
     * values are not expanded here.
     */
    override fun toString(): String =
        ToStringBuilder.create(this)
            .add("instruction", BasicDiagnosticHelper.describe(instruction))
            .add("label", label)
            .add("type", type)
            .add("value1", Objects.identityOf(value1))
            .add("value2", Objects.identityOf(value2))
            .build()

    companion object {
        // Also used as the first entry of the @Node labels, next to "FrameValue".
        const val LABEL = "BinaryOperation"
    }
}
