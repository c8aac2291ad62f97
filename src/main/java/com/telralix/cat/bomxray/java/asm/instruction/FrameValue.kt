package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.value.BoneValue
import com.telralix.cat.bomxray.java.type.JavaType
import com.telralix.cat.bomxray.skeleton.graph.SkeletonNode
import org.objectweb.asm.tree.analysis.Value

/**
 * The base get, getOrNull and attach throw UnsupportedOperationException. Only subclasses that
 * override them support a BoneValue association.
 */
abstract class FrameValue: SkeletonNode(), Value {
    /**
     * True if this [FrameValue] has been associated with a [BoneValue].  False, otherwise.
     */
    open val isAttached: Boolean = false

    /**
     * Wrapped [Value]s must provide a value for their slot, if they are associated with one.
     *
     * A wrapped [Value] lacking a slot cannot be a target for a [StoreInstruction]. For example, [ExpressionFrameValue]s
     * are created by [ExpressionInstruction]s and are temporary stack values and cannot be used as [StoreInstruction]
     * targets.  As such, these [FrameValue]s don't need to be associated with a slot.
     */
    abstract val slot: Int?

    abstract val type: JavaType

    /**
     * Return the [BoneValue] associated with this [FrameValue], or null.  It is generally expected that a [BoneValue]
     * will be associated with every [FrameValue] that participates in a [DataFlowEdge].
     *
     * This method *must* be implemented by subclasses with an [attachedBoneValue] that is mutable.
     */
    open fun getOrNull(): BoneValue? = throw UnsupportedOperationException()

    /**
     * Get the [BoneValue] associated with this [FrameValue].  This method assumes that any [FrameValue] participating
     * in a [DataFlowEdge] has an associated [BoneValue].
     *
     * This method *must* be implemented by subclasses with an [attachedBoneValue] that is mutable.
     */
    open fun get(): BoneValue = throw UnsupportedOperationException()

    /**
     * Attach a [BoneValue].  This method must be implemented by subclasses with an [attachedBoneValue] that is mutable.
     */
    open fun attach(value: BoneValue?) {
        throw UnsupportedOperationException()
    }

    companion object {
        const val LABEL = "FrameValue"

        /**
         * An empty list returns early. Otherwise every element goes through get(), so any element
         * without that support throws.
         */
        fun get(source: List<FrameValue>): List<BoneValue> =
            if(source.isEmpty()) emptyList() else source.map(FrameValue::get)
    }
}
