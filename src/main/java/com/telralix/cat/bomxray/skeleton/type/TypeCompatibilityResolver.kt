/*
 * Declares the pairwise type join that callers fold over all the types one variable holds.
 */
package com.telralix.cat.bomxray.skeleton.type

/**
 * Finds the type that two types fit into, so values of both can share one variable. Symmetric, so folding a set
 * of types does not depend on its order.
 */
interface TypeCompatibilityResolver {
    fun resolve(a: Type, b: Type): TypeCompatibility
}
