/*
 * Converts a method's bytecode access bitmask into a Qualifiers value of keyword names, adding
 * "default" for concrete instance methods of interfaces. The fixed bit-to-name table goes to
 * QualifiersFactorySupport, whose flags(access) supplies the collection that create may extend
 * before wrapping it with Qualifiers.of.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.ClassKind
import com.telralix.cat.bomxray.skeleton.ClassKinds
import com.telralix.cat.bomxray.skeleton.Qualifiers
import org.objectweb.asm.Opcodes.ACC_ABSTRACT
import org.objectweb.asm.Opcodes.ACC_BRIDGE
import org.objectweb.asm.Opcodes.ACC_DEPRECATED
import org.objectweb.asm.Opcodes.ACC_FINAL
import org.objectweb.asm.Opcodes.ACC_MANDATED
import org.objectweb.asm.Opcodes.ACC_NATIVE
import org.objectweb.asm.Opcodes.ACC_PRIVATE
import org.objectweb.asm.Opcodes.ACC_PROTECTED
import org.objectweb.asm.Opcodes.ACC_PUBLIC
import org.objectweb.asm.Opcodes.ACC_STATIC
import org.objectweb.asm.Opcodes.ACC_STRICT
import org.objectweb.asm.Opcodes.ACC_SYNCHRONIZED
import org.objectweb.asm.Opcodes.ACC_SYNTHETIC
import org.objectweb.asm.Opcodes.ACC_VARARGS
import org.springframework.stereotype.Component

@Component
class MethodQualifiersFactoryImpl() : QualifiersFactorySupport(CODE_NAMES), MethodQualifiersFactory {

    /**
     * Adds "default" to the named access bits for a non-abstract, non-static, non-private method
     * declared in an interface.
     */
    override fun create(classKind: ClassKind, access: Int): Qualifiers {
        // The collection must be mutable, since "default" may be appended below.
        val flags = flags(access)
        // interface methods with a body that are neither static nor private are default methods
        if (classKind === ClassKinds.INTERFACE_KIND && flags.none { it in setOf("abstract", "static", "private") }) {
            flags.add("default")
        }
        return Qualifiers.of(flags)
    }

    companion object {
        /**
         * Bridge and varargs share their bit values with the field flags volatile and transient,
         * so these names are right only for methods.
         */
        private val CODE_NAMES = mapOf(
            ACC_PUBLIC to "public",
            ACC_PRIVATE to "private",
            ACC_PROTECTED to "protected",
            ACC_STATIC to "static",
            ACC_FINAL to "final",
            ACC_SYNCHRONIZED to "synchronized",
            ACC_BRIDGE to "bridge",
            ACC_VARARGS to "varargs",
            ACC_NATIVE to "native",
            ACC_ABSTRACT to "abstract",
            ACC_STRICT to "strict",
            ACC_SYNTHETIC to "synthetic",
            ACC_MANDATED to "mandated",
            ACC_DEPRECATED to "deprecated"
        )
    }
}
