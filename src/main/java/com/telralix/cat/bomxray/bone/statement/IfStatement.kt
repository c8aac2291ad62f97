/*
 * A conditional jump whose only operand is the condition; control falls through to the next
 * statement when the condition is false.
 */
package com.telralix.cat.bomxray.bone.statement

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.value.BoneValue

/** `if (condition) goto label`; otherwise control falls through. */
class IfStatement(
    val condition: BoneValue,
    val label: BoneLabel,
) : BoneStatement(listOf(condition), true) {
    override fun toString(): String = "if ($condition) goto $label"
}
