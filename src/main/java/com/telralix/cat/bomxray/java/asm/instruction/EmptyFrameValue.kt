package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.java.type.JavaVoidType

/**
 * A [FrameValue] which stands in place of null or empty slots in local frame values.
 */
class EmptyFrameValue(val local: Int) : FrameValue() {
	override val slot: Int = local
	/**
	 * A void type marks that the slot holds no value.
	 */
	override val type: JavaVoidType = JavaVoidType
	/**
	 * Fixed at 1, so every empty slot fills one local entry.
	 */
	override fun getSize(): Int = 1

	override fun toString(): String =
		ToStringBuilder.create(this).add("local", local).build()
}
