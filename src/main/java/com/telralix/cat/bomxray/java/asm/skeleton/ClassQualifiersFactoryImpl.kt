/*
 * Turns a class access bit mask into Qualifiers. It hands a table of flag bits to names to
 * QualifiersFactorySupport, whose flags() converts the mask.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.Qualifiers
import org.objectweb.asm.Opcodes
import org.springframework.stereotype.Component

@Component
internal class ClassQualifiersFactoryImpl : QualifiersFactorySupport(CODE_NAMES), ClassQualifiersFactory {
    override fun create(access: Int) = Qualifiers.of(flags(access))

    private companion object {
        // ACC_DEPRECATED and ACC_RECORD are ASM-defined bits outside the class-file access field
        // that ASM sets from attributes. The other entries are standard class access flags.
        val CODE_NAMES = mapOf(
            Opcodes.ACC_PUBLIC to "public",
            Opcodes.ACC_PRIVATE to "private",
            Opcodes.ACC_PROTECTED to "protected",
            Opcodes.ACC_FINAL to "final",
            Opcodes.ACC_INTERFACE to "interface",
            Opcodes.ACC_ABSTRACT to "abstract",
            Opcodes.ACC_SYNTHETIC to "synthetic",
            Opcodes.ACC_ANNOTATION to "annotation",
            Opcodes.ACC_ENUM to "enum",
            Opcodes.ACC_MODULE to "module",
            Opcodes.ACC_RECORD to "record",
            Opcodes.ACC_DEPRECATED to "deprecated",
        )
    }
}
