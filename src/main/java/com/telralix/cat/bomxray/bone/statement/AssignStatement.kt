/*
 * Models an assignment whose operands are the target then the source; it always falls through.
 */
package com.telralix.cat.bomxray.bone.statement

import com.telralix.cat.bomxray.bone.value.BoneValue

/** `variable = value`; the target is a variable or a field. */
class AssignStatement(
    val variable: BoneValue,
    val value: BoneValue,
) : BoneStatement(listOf(variable, value), true) {
    override fun toString(): String = "$variable = $value"
}
