/*
 * Turns a field's ASM access bit mask into Qualifiers. It hands its table of flag bits and keyword
 * names to QualifiersFactorySupport, and the result of flags(access) from that class becomes the
 * Qualifiers.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.Qualifiers
import org.objectweb.asm.Opcodes
import org.springframework.stereotype.Component

@Component
class FieldQualifiersFactoryImpl : QualifiersFactorySupport(CODE_NAMES), FieldQualifiersFactory
{
    override fun create(access: Int): Qualifiers = Qualifiers.of(flags(access))

    companion object
    {
        // Each key is a single ASM ACC_ bit, paired with the keyword used to name it.
        private val CODE_NAMES = mapOf(
            Opcodes.ACC_PUBLIC to "public",
            Opcodes.ACC_PRIVATE to "private",
            Opcodes.ACC_PROTECTED to "protected",
            Opcodes.ACC_STATIC to "static",
            Opcodes.ACC_FINAL to "final",
            Opcodes.ACC_VOLATILE to "volatile",
            Opcodes.ACC_TRANSIENT to "transient",
            Opcodes.ACC_SYNTHETIC to "synthetic",
            Opcodes.ACC_MANDATED to "mandated",
            Opcodes.ACC_DEPRECATED to "deprecated"
        )
    }
}
