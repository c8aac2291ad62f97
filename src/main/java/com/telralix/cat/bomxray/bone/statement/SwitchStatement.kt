/*
 * A multi-way jump on one operand that never falls through.
 */
package com.telralix.cat.bomxray.bone.statement

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.value.BoneValue

/** Jumps to the label of the key [index] equals, in [labels], or else to [defaultLabel]. */
class SwitchStatement(
    val labels: Map<Int, BoneLabel>,
    val defaultLabel: BoneLabel,
    val index: BoneValue,
) : BoneStatement(listOf(index), false) {
    /**
     * Prints e.g. `switch (i) {1: L1, 2: L2, default: L3}`, with the cases in the map's iteration
     * order.
     */
    override fun toString(): String =
        "switch ($index) ${labels.entries.joinToString(", ", "{", ", default: $defaultLabel}") { "${it.key}: ${it.value}" }}"
}
