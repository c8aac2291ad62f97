/*
 * Wraps a method name as a value type that prints as the bare name.
 */
package com.telralix.cat.bomxray.skeleton

data class MethodName(val name: String) {
    override fun toString(): String = name
}
