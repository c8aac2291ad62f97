/*
 * Contract for turning a raw generic signature string into GenericSignature.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.GenericSignature

interface GenericSignatureFactory {
    fun create(signature: String): GenericSignature
}
