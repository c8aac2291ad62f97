/*
 * Parses text of the form owner.name(descriptor) into a MethodSignature, cutting at the last dot
 * and the first parenthesis after it, and hands each piece to its injected factory.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.ClassNameFactory
import com.telralix.cat.bomxray.skeleton.MethodSignature
import com.telralix.cat.bomxray.skeleton.Qualifiers
import org.springframework.stereotype.Component

@Component
class MethodSignatureFactoryImpl(
    private val classNameFactory: ClassNameFactory,
    private val methodNameFactory: MethodNameFactory,
    private val methodDescriptorFactory: MethodDescriptorFactory
) : MethodSignatureFactory {

    override fun create(signature: String): MethodSignature {
        // The last dot keeps package dots in the class part: "java.lang.String.valueOf(I)V" gives
        // "java.lang.String", "valueOf" and "(I)V".
        val dindex = signature.lastIndexOf('.')
        if (dindex == -1) {
            throw IllegalArgumentException("Invalid method-signature: $signature")
        }

        val pindex = signature.indexOf('(', dindex)
        if (pindex == -1) {
            throw IllegalArgumentException("Invalid method-signature: $signature")
        }

        val className = classNameFactory.create(signature.substring(0, dindex))
        val methodName = methodNameFactory.create(signature.substring(dindex + 1, pindex))
        val methodDescriptor = methodDescriptorFactory.create(signature.substring(pindex, signature.length))

        // The text carries no access bits, so qualifiers are empty.
        return MethodSignature(className, methodName, methodDescriptor, Qualifiers.empty())
    }
}
