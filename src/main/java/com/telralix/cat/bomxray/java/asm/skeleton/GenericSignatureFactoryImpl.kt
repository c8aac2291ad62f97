/*
 * Wraps a generic signature string in a GenericSignature as is, without parsing it.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.GenericSignature
import org.springframework.stereotype.Component

@Component
class GenericSignatureFactoryImpl : GenericSignatureFactory
{
    override fun create(signature: String): GenericSignature = GenericSignature(signature)
}
