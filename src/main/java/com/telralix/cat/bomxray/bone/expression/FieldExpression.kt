/*
 * An expression for a field access. The operator tells an instance access from a static one, and
 * the signature names the field apart from the operand list, so the field itself is never counted
 * in the arity.
 */
package com.telralix.cat.bomxray.bone.expression

import com.telralix.cat.bomxray.bone.value.BoneValue
import com.telralix.cat.bomxray.skeleton.FieldSignature
import com.telralix.cat.bomxray.skeleton.type.Type

/**
 * A field of an object ([BoneOperators.GET_FIELD], the object is the only operand) or a static field
 * ([BoneOperators.GET_STATIC], the owner class is the operand). Read as a value, or written as an
 * assignment's target.
 */
class FieldExpression(
    type: Type,
    operator: BoneOperator,
    val signature: FieldSignature,
    values: List<BoneValue>,
) : BoneExpression(type, operator, values) {
    /**
     * Like the base form, but with a dot and the field's name between the operands and the type.
     * For example, an instance read of count on obj prints the operator, (obj), .count, and then
     * the type.
     */
    override fun toString(): String = "$operator${values.joinToString(", ", "(", ")")}.${signature.name}: ${type.name}"
}
