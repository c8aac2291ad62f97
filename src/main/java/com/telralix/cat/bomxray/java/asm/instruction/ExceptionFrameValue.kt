/*
 * An exception value held in a frame slot, tied to its scope, its handler label and a finally
 * flag, and stored as a graph node with the labels Exception and FrameValue.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.label.BoneScope
import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.java.type.JavaType

@Node(labels = ["Exception", "FrameValue"])
data class ExceptionFrameValue(
	override val slot: Int,
	override val type: JavaType,
	val scope: BoneScope,
	val handler: BoneLabel,
	val finally: Boolean,
	) : WrappedFrameValue() {
	companion object {
		const val LABEL = "Exception"
	}

	/**
	 * The size is derived from the value's JavaType rather than fixed.
	 */
	override fun getSize(): Int = OpcodeHelper.sizeOfType(type)

	/**
	 * The finally flag is left out of the string form.
	 */
	override fun toString(): String =
		ToStringBuilder.create(this)
			.add("slot", slot)
			.add("type", type)
			.add("scope", scope)
			.add("handler", handler)
			.build()
}
