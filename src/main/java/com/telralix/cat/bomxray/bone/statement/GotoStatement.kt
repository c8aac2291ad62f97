/*
 * An unconditional jump: it has no operands and never falls through.
 */
package com.telralix.cat.bomxray.bone.statement

import com.telralix.cat.bomxray.bone.label.BoneLabel

/** `goto label`. */
class GotoStatement(val label: BoneLabel) : BoneStatement(emptyList(), false) {
    override fun toString(): String = "goto $label"
}
