/*
 * Ends the method with or without a value; the operand list holds the value only when there is
 * one.
 */
package com.telralix.cat.bomxray.bone.statement

import com.telralix.cat.bomxray.bone.value.BoneValue

/** `return value`, or `return` when [value] is null. */
class ReturnStatement(val value: BoneValue?) : BoneStatement(listOfNotNull(value), false) {
    override fun toString(): String = if (value == null) "return" else "return $value"
}
