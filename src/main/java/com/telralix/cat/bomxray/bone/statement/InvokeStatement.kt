/*
 * Wraps a call expression as a statement; the expression is its one operand and control always
 * falls through.
 */
package com.telralix.cat.bomxray.bone.statement

import com.telralix.cat.bomxray.bone.expression.StandardInvokeExpression

/** A call whose result, if any, is not used. */
class InvokeStatement(val expression: StandardInvokeExpression) : BoneStatement(listOf(expression), true) {
    override fun toString(): String = "$expression"
}
