package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.common.Objects
import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.java.asm.BasicDiagnosticHelper
import com.telralix.cat.bomxray.java.type.JavaType

import org.objectweb.asm.tree.AbstractInsnNode

/**
 * Graph node for an operation whose result is computed from three operand frame values, stored
 * under both the TernaryOperation and FrameValue labels.
 */
@Node(labels = [TernaryOperationFrameValue.LABEL, "FrameValue"])
class TernaryOperationFrameValue(
    instruction: AbstractInsnNode,
    label: BoneLabel,

    type: JavaType,

    var value1: FrameValue,
    var value2: FrameValue,
    var value3: FrameValue
) : OperationFrameValue(instruction, label, type) {

    companion object {
        const val LABEL = "TernaryOperation"
    }

    /**
     * Built once from the constructor operands in order, so assigning value1, value2 or value3
     * later does not change this list.
     */
    override var values: List<FrameValue> = listOf(value1, value2, value3)

    /**
     * Operands are rendered through Objects.identityOf instead of their full string forms.
     */
    override fun toString() = ToStringBuilder.create(this)
        .add("instruction", BasicDiagnosticHelper.describe(instruction))
        .add("label", label)
        .add("type", type)
        .add("value1", Objects.identityOf(value1))
        .add("value2", Objects.identityOf(value2))
        .add("value3", Objects.identityOf(value3))
        .build()
}
