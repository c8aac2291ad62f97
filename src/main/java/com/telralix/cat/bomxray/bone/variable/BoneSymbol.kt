/*
 * A data class, so two symbols with equal name and kind are equal.
 */
package com.telralix.cat.bomxray.bone.variable

/** The name of a variable and what sort of variable it is. */
data class BoneSymbol(val name: String, val kind: Kind) {
    enum class Kind { THIS, PARAM, LOCAL, TEMPORARY }

    override fun toString(): String = name
}
