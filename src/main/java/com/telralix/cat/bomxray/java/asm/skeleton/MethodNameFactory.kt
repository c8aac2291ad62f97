/*
 * Declares the single conversion from a name string to a MethodName.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.MethodName

/**
 * Wraps a raw method name in a MethodName value.
 */
interface MethodNameFactory {
    fun create(name: String): MethodName
}
