package com.telralix.cat.bomxray.skeleton.type

/**
 * The result of [TypeCompatibilityResolver.resolve]: the type both fit into, and why. With
 * [TypeCompatibilityReason.INCOMPATIBLE] the type is the first one given.
 */
data class TypeCompatibility(val type: Type, val reason: TypeCompatibilityReason)
