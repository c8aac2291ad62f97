/*
 * Frame value node for an instruction that consumes one operand; it keeps that operand in value
 * and exposes it as the single entry of values, on top of the instruction, label and type held by
 * OperationFrameValue.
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
 * A frame value produced by an operation on one operand. Operations that push nothing, such as
 * branches, switches, throws and returns, are void-typed.
 */
@Node(labels = [UnaryOperationFrameValue.LABEL, "FrameValue"])
class UnaryOperationFrameValue(
    instruction: AbstractInsnNode,
    label: BoneLabel,
    type: JavaType,
    val value: FrameValue,
) : OperationFrameValue(instruction, label, type) {

    override var values: List<FrameValue> = listOf(value)

    /**
     * The operand is printed via Objects.identityOf and the instruction via
     * BasicDiagnosticHelper.describe, rather than passed in directly.
     */
    override fun toString(): String =
        ToStringBuilder.create(this)
            .add("instruction", BasicDiagnosticHelper.describe(instruction))
            .add("label", label)
            .add("type", type)
            .add("value", Objects.identityOf(value))
            .build()

    companion object {
        const val LABEL = "UnaryOperation"
    }
}
