/*
 * Represents a method parameter as a frame value node whose slot is its local index and whose size
 * comes from OpcodeHelper.sizeOfType of its type.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.java.type.JavaType

/**
 * A method parameter, `this` included, as it stands in its local slot on entry. The index is that
 * slot, so a long or double parameter moves the index of the ones after it by two.
 */
@Node(labels = [ParameterFrameValue.LABEL, "FrameValue"])
class ParameterFrameValue(
    val instanceMethod: Boolean,
    val index: Int,
    override val type: JavaType,
) : WrappedFrameValue() {

    /**
     * Example: an instance method taking (long, int) has this at slot 0, the long at 1 and the int
     * at 3.
     */
    override val slot: Int = index

    override fun getSize(): Int = OpcodeHelper.sizeOfType(type)

    override fun toString(): String =
        ToStringBuilder.create(this)
            .add("instanceMethod", instanceMethod)
            .add("index", index)
            .add("type", type)
            .build()

    companion object {
        const val LABEL = "Parameter"
    }
}
