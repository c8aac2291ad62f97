package com.telralix.cat.bomxray.bone.expression

import com.telralix.cat.bomxray.bone.value.BoneValue
import com.telralix.cat.bomxray.skeleton.type.Type

/**
 * An [operator] applied to its operands, with nothing else to hold: arithmetic, comparisons, casts, `new`, array
 * creation, length and load, and `instanceof`. [type] is the type of the result.
 */
class OperationExpression(
    type: Type,
    operator: BoneOperator,
    values: List<BoneValue>,
) : BoneExpression(type, operator, values)
