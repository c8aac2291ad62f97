/*
 * A statement that stores a value into an array slot. Its three operands go to the base class in
 * the order array, index, value.
 */
package com.telralix.cat.bomxray.bone.statement

import com.telralix.cat.bomxray.bone.value.BoneValue

/** `arrayref[index] = value`. */
class ArrayStoreStatement(
    val arrayref: BoneValue,
    val index: BoneValue,
    val value: BoneValue,
) : BoneStatement(listOf(arrayref, index, value), true) {
    /**
     * Prints in source form, for example a[i] = v, using each operand's own text.
     */
    override fun toString(): String = "$arrayref[$index] = $value"
}
