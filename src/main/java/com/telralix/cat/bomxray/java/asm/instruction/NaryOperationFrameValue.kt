/*
 * A frame value computed by an instruction from a list of operand frame values. The instruction,
 * label and Java type are held by OperationFrameValue. The node carries two labels: its own and
 * the shared "FrameValue" label.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.common.Objects
import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.java.asm.BasicDiagnosticHelper
import com.telralix.cat.bomxray.java.type.JavaType
import org.objectweb.asm.tree.AbstractInsnNode

@Node(labels = [NaryOperationFrameValue.LABEL, "FrameValue"])
class NaryOperationFrameValue(
    instruction: AbstractInsnNode,
    label: BoneLabel,
    type: JavaType,
    values: List<FrameValue>,
) : OperationFrameValue(instruction, label, type) {

    /**
     * Starts as the operand list given to the constructor. Because it is a var, the list can be
     * replaced after construction.
     */
    override var values: List<FrameValue> = values

    /**
     * Operands are shown by Objects.identityOf instead of their own toString, keeping the output
     * to one short entry per operand.
     */
    override fun toString(): String =
        ToStringBuilder.create(this)
            .add("instruction", BasicDiagnosticHelper.describe(instruction))
            .add("label", label)
            .add("type", type)
            .add("values", values.joinToString { Objects.identityOf(it) })
            .build()

    companion object {
        // Referenced by the @Node annotation above, so the label string is written in one place.
        const val LABEL = "NaryOperation"
    }
}
