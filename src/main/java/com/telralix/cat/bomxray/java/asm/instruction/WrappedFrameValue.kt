/*
 * Stores the BoneValue resolved for a frame value together with a flag telling whether resolution
 * has happened.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.value.BoneValue

/**
 * A [FrameValue] that holds the [BoneValue] attached to it. Attaching null still marks the value as
 * attached, so a value that resolves to nothing is not resolved again.
 */
abstract class WrappedFrameValue : FrameValue() {
    private var attached = false

    private var attachedBoneValue: BoneValue? = null

    override val isAttached: Boolean
        get() = attached

    override fun getOrNull(): BoneValue? = attachedBoneValue

    /**
     * After attach(null), isAttached is true but get throws IllegalStateException, so such values
     * must be read with getOrNull.
     */
    override fun get(): BoneValue = attachedBoneValue ?: error("No BoneValue attached to $this")

    override fun attach(value: BoneValue?) {
        attachedBoneValue = value
        attached = true
    }
}
