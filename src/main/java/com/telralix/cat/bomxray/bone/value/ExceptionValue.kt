/*
 * Stands for the caught exception at a handler's start and prints as `exception@L: T`, the handler
 * label, then the type name.
 */
package com.telralix.cat.bomxray.bone.value

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.skeleton.type.Type

/** The exception of [type] caught by the handler that starts at [handler]. */
class ExceptionValue(type: Type, val handler: BoneLabel) : BoneValue(type) {
    override val kind: Kind
        get() = Kind.EXCEPTION

    override fun toString(): String = "exception@$handler: ${type.name}"
}
