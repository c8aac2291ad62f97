/*
 * An operand known only by its type, printed as `ref: ` followed by the type name.
 */
package com.telralix.cat.bomxray.bone.value

import com.telralix.cat.bomxray.skeleton.type.Type

/** A value of [type] that is only referred to, such as the value a method returns. */
class ReferenceValue(type: Type) : BoneValue(type) {
    override val kind: Kind
        get() = Kind.REFERENCE

    override fun toString(): String = "ref: ${type.name}"
}
