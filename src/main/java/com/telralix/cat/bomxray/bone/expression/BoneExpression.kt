/*
 * Base of every expression node. An expression is itself a value of its result type, and its arity
 * and printed form both follow from its ordered operand list.
 */
package com.telralix.cat.bomxray.bone.expression

import com.telralix.cat.bomxray.bone.value.BoneValue
import com.telralix.cat.bomxray.skeleton.type.Type

/**
 * A value computed by applying [operator] to [values], its operands in order. Each expression is
 * contained by exactly one statement, so equality stays identity.
 */
abstract class BoneExpression(
    type: Type,
    val operator: BoneOperator,
    val values: List<BoneValue>,
) : BoneValue(type) {
    /**
     * Always equal to the operand count; it is zero when there are no operands.
     */
    val arity: Int
        get() = values.size

    override val kind: Kind
        get() = Kind.EXPRESSION

    /**
     * Prints the operator, then the operands in parentheses separated by ", ", then ": " and the
     * result type's name.
     */
    override fun toString(): String = "$operator${values.joinToString(", ", "(", ")")}: ${type.name}"
}
