/*
 * Parses a field descriptor string with ASM's Type.getType and wraps the type that JavaTypeFactory
 * derives from it in a FieldDescriptor.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.FieldDescriptor
import org.objectweb.asm.Type
import org.springframework.stereotype.Component

@Component
class FieldDescriptorFactoryImpl(private val typeFactory: JavaTypeFactory) : FieldDescriptorFactory
{
    override fun create(descriptor: String): FieldDescriptor = FieldDescriptor(
        typeFactory.create(Type.getType(descriptor))
    )
}
