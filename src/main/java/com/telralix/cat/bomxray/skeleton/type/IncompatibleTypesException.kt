/*
 * Signals a failed type join; the message names either the clashing types alone, or a given type
 * and the types it clashed with.
 */
package com.telralix.cat.bomxray.skeleton.type

/**
 * Thrown when types that must share one variable have no common type.
 */
class IncompatibleTypesException(message: String) : RuntimeException(message) {
    constructor(types: Collection<Type>) : this("Incompatible types: $types")

    constructor(given: Type, types: Collection<Type>) : this("Incompatible types for $given: $types")
}
