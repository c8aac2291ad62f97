/*
 * The null operand; it keeps a type even though it always prints `null`.
 */
package com.telralix.cat.bomxray.bone.value

import com.telralix.cat.bomxray.skeleton.type.Type

/** The null reference. */
class NullValue(type: Type) : BoneValue(type) {
    override val kind: Kind
        get() = Kind.NULL

    override fun toString(): String = "null"
}
