/*
 * Parses a method descriptor string with ASM into a MethodDescriptor of argument JavaTypes and a
 * result JavaType, each mapped by the injected JavaTypeFactory; e.g. "(IJ)V" gives [JavaIntType,
 * JavaLongType] and JavaVoidType.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.MethodDescriptor
import org.objectweb.asm.Type
import org.springframework.stereotype.Component

@Component
public class MethodDescriptorFactoryImpl(
    private val typeFactory: JavaTypeFactory
) : MethodDescriptorFactory {
    override fun create(descriptor: String): MethodDescriptor {
        val arguments = Type.getArgumentTypes(descriptor).map(typeFactory::create)
        val result = typeFactory.create(Type.getReturnType(descriptor))
        return MethodDescriptor(arguments, result)
    }
}
