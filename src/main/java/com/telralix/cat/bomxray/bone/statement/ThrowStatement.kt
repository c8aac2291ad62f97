/*
 * Raises an exception value, its only operand; it never falls through, whether or not a handler
 * catches it.
 */
package com.telralix.cat.bomxray.bone.statement

import com.telralix.cat.bomxray.bone.BoneExceptionHandler
import com.telralix.cat.bomxray.bone.value.BoneValue

/** `throw objectref`, caught by [handler], or leaving the method when it is null. */
class ThrowStatement(
    val objectref: BoneValue,
    val handler: BoneExceptionHandler?,
) : BoneStatement(listOf(objectref), false) {
    override fun toString(): String = "throw $objectref"
}
