/*
 * Declares the single conversion from a signature string to a MethodSignature.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.MethodSignature

/**
 * Parses a method signature string such as "a.b.C.m(I)V".
 */
interface MethodSignatureFactory {
    fun create(signature: String): MethodSignature
}
