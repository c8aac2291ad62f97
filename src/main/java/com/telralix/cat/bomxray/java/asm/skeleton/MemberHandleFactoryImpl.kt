/*
 * Converts an ASM Handle into a FieldHandle or MethodHandle depending on its tag, delegating
 * owner, name and descriptor to the injected factories. Both kinds carry Qualifiers made from the
 * tag's lowercase bytecode name, plus "interface" when the handle's owner is an interface. Tags
 * outside the nine known kinds fail with IllegalStateException.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.ClassNameFactory
import com.telralix.cat.bomxray.skeleton.FieldHandle
import com.telralix.cat.bomxray.skeleton.MemberHandle
import com.telralix.cat.bomxray.skeleton.MethodHandle
import com.telralix.cat.bomxray.skeleton.Qualifiers
import org.objectweb.asm.Handle
import org.objectweb.asm.Opcodes.H_GETFIELD
import org.objectweb.asm.Opcodes.H_GETSTATIC
import org.objectweb.asm.Opcodes.H_INVOKEINTERFACE
import org.objectweb.asm.Opcodes.H_INVOKESPECIAL
import org.objectweb.asm.Opcodes.H_INVOKESTATIC
import org.objectweb.asm.Opcodes.H_INVOKEVIRTUAL
import org.objectweb.asm.Opcodes.H_NEWINVOKESPECIAL
import org.objectweb.asm.Opcodes.H_PUTFIELD
import org.objectweb.asm.Opcodes.H_PUTSTATIC
import org.springframework.stereotype.Component

@Component
public class MemberHandleFactoryImpl(
    private val classNameFactory: ClassNameFactory,

    private val fieldNameFactory: FieldNameFactory,
    private val fieldDescriptorFactory: FieldDescriptorFactory,

    private val methodNameFactory: MethodNameFactory,
    private val methodDescriptorFactory: MethodDescriptorFactory,
) : MemberHandleFactory {

    override fun create(handle: Handle): MemberHandle<*, *> {
        return when (handle.tag) {
            // The four field-access tags; the descriptor here is a field type such as "I", not a
            // method signature.
            H_GETFIELD, H_GETSTATIC, H_PUTFIELD, H_PUTSTATIC -> {
                FieldHandle(
                    qualifiers = handle.qualifiersOf(),
                    owner = classNameFactory.create(handle.owner),
                    name = fieldNameFactory.create(handle.name),
                    descriptor = fieldDescriptorFactory.create(handle.desc)
                )
            }

            // The five invocation tags, whose descriptor is a method descriptor such as "(I)V".
            H_INVOKEVIRTUAL,
            H_INVOKESTATIC,
            H_INVOKESPECIAL,
            H_NEWINVOKESPECIAL,
            H_INVOKEINTERFACE -> {
                MethodHandle(
                    qualifiers = handle.qualifiersOf(),
                    owner = classNameFactory.create(handle.owner),
                    name = methodNameFactory.create(handle.name),
                    descriptor = methodDescriptorFactory.create(handle.desc),
                )
            }

            else -> error("Unsupported handle: $handle")
        }
    }

    private fun Handle.qualifiersOf(): Qualifiers {
        val tags = LinkedHashSet<String>(2 /* Maximal number of tags is 2: name and `interface` keyword */)
        // getValue cannot miss here, because create only reaches this for the nine tags that
        // CODE_NAMES lists.
        tags.add(CODE_NAMES.getValue(tag))
        // LinkedHashSet keeps insertion order, so an H_INVOKEINTERFACE handle on an interface
        // yields ["invokeinterface", "interface"] in that order.
        if (isInterface) tags.add("interface")
        return Qualifiers.of(tags)
    }

    public companion object {
        /**
         * Lowercase bytecode names keyed by ASM handle tag, used as the first qualifier.
         */
        private val CODE_NAMES: Map<Int, String> = mapOf(
            H_GETFIELD to "getfield",
            H_GETSTATIC to "getstatic",
            H_PUTFIELD to "putfield",
            H_PUTSTATIC to "putstatic",
            H_INVOKEVIRTUAL to "invokevirtual",
            H_INVOKESTATIC to "invokestatic",
            H_INVOKESPECIAL to "invokespecial",
            H_NEWINVOKESPECIAL to "newinvokespecial",
            H_INVOKEINTERFACE to "invokeinterface",
        )
    }
}
