/*
 * A monitor enter or exit on one operand that always falls through.
 */
package com.telralix.cat.bomxray.bone.statement

import com.telralix.cat.bomxray.bone.value.BoneValue

/** Enters or exits the monitor of [objectref]. */
class MonitorStatement(
    val kind: Kind,
    val objectref: BoneValue,
) : BoneStatement(listOf(objectref), true) {
    enum class Kind { ENTER, EXIT }

    /**
     * Lowercases the kind, so ENTER prints as `monitor enter x`.
     */
    override fun toString(): String = "monitor ${kind.name.lowercase()} $objectref"
}
