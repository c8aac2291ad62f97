/*
 * A constant operand whose kind is always CONSTANT.
 */
package com.telralix.cat.bomxray.bone.value

import com.telralix.cat.bomxray.java.type.Literal
import com.telralix.cat.bomxray.skeleton.type.Type

/** A constant of [type] whose value is [literal]. */
class ConstantValue(type: Type, val literal: Literal) : BoneValue(type) {
    override val kind: Kind
        get() = Kind.CONSTANT

    /**
     * String literals are printed in double quotes, so the string 5 shows as "5" while the int 5
     * shows as 5.
     */
    override fun toString(): String =
        if (literal is StringLiteral) "\"${literal.value}\"" else "${literal.value}"
}
