/*
 * Holds the parameter and return types and prints them as "(int, java.lang.String)void"; the JVM
 * form comes from the descriptor extension.
 */
package com.telralix.cat.bomxray.skeleton

import com.telralix.cat.bomxray.skeleton.type.Type

data class MethodDescriptor(val parameters: List<Type>, val returns: Type) {
    override fun toString(): String = parameters.joinToString(", ", "(", ")") + returns
}
