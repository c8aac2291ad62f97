/*
 * Frame value node for a method's declared return value, sized by OpcodeHelper.sizeOfType of its
 * type.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.java.type.JavaType

/**
 * The value a method is expected to return. There is one per method, void methods included; a void
 * one has size 0.
 */
@Node(labels = [ReturnTypeFrameValue.LABEL, "FrameValue"])
class ReturnTypeFrameValue(
    override val type: JavaType,
) : WrappedFrameValue() {

    /**
     * It lives in no local slot, so slot is null and isLocalHeld is false for it.
     */
    override val slot: Int? = null

    override fun getSize(): Int = OpcodeHelper.sizeOfType(type)

    override fun toString(): String =
        ToStringBuilder.create(this)
            .add("type", type)
            .build()

    companion object {
        const val LABEL = "ReturnType"
    }
}
