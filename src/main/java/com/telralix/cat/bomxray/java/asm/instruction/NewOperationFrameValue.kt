/*
 * A frame value created by an instruction that consumes no operand frame values. Like the n-ary
 * variant, it is stored as a graph node under its own label and the shared "FrameValue" label.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.java.asm.BasicDiagnosticHelper
import com.telralix.cat.bomxray.java.type.JavaType
import org.objectweb.asm.tree.AbstractInsnNode

@Node(labels = [NewOperationFrameValue.LABEL, "FrameValue"])
class NewOperationFrameValue(
    instruction: AbstractInsnNode,
    label: BoneLabel,
    type: JavaType,
) : OperationFrameValue(instruction, label, type) {

    /**
     * Always starts empty, unlike the n-ary variant, whose list comes from the constructor.
     */
    override var values: List<FrameValue> = emptyList()

    /**
     * values is left out of the output because it starts empty.
     */
    override fun toString(): String =
        ToStringBuilder.create(this)
            .add("instruction", BasicDiagnosticHelper.describe(instruction))
            .add("label", label)
            .add("type", type)
            .build()

    companion object {
        const val LABEL = "NewOperation"
    }
}
