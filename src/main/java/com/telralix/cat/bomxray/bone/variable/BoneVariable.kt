/*
 * Base of local and temporary variables: every variable reports VARIABLE as its kind and prints as
 * `name: Type`. The extension joins the compatibility reasons with commas into the value of one
 * `variable.TYPE_COMPATIBILITY` tag, and because it is generic in T it returns the variable's own
 * subtype, so calls can chain.
 */
package com.telralix.cat.bomxray.bone.variable

import com.telralix.cat.bomxray.bone.value.BoneValue
import com.telralix.cat.bomxray.graph.tag.Tag
import com.telralix.cat.bomxray.graph.tag.tag
import com.telralix.cat.bomxray.skeleton.type.Type
import com.telralix.cat.bomxray.skeleton.type.TypeCompatibilityReason

/** A variable of a method body, named by its [symbol]. Equality stays identity. */
abstract class BoneVariable(type: Type, val symbol: BoneSymbol) : BoneValue(type) {
    override val kind: Kind
        get() = Kind.VARIABLE

    override fun toString(): String = "$symbol: ${type.name}"
}

/**
 * Tags the variable with the [reasons] its type was found compatible with the types of the values
 * it holds, as the value of one tag.
 */
fun <T : BoneVariable> T.tagTypeCompatibilityReason(reasons: Set<TypeCompatibilityReason>): T =
    tag(Tag("variable.TYPE_COMPATIBILITY", reasons.joinToString(",")))
