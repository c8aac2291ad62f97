/*
 * Maps a class-file version number, encoded the way ASM's Opcodes constants encode it, to a
 * ClassVersion tagged with the JVM platform and a readable name such as V17.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.ClassVersion
import org.objectweb.asm.Opcodes
import org.springframework.stereotype.Component

@Component
class ClassVersionFactoryImpl : ClassVersionFactory
{

    override fun create(version: Int): ClassVersion
    {
        // Unmapped values do not fail, whether newer than V21 or malformed: an input of 1234
        // yields the name V?(1234).
        val name = CODE_NAMES.getOrElse(version) { "V?($version)" }
        return ClassVersion(PLATFORM_JVM, name)
    }

    companion object
    {

        const val PLATFORM_JVM = "JVM"

        // Keys are ASM's own version constants, so a lookup only hits when the caller passes the
        // value in that same encoding.
        private val CODE_NAMES = mapOf(
            Opcodes.V1_1 to "V1.1",
            Opcodes.V1_2 to "V1.2",
            Opcodes.V1_3 to "V1.3",
            Opcodes.V1_4 to "V1.4",
            Opcodes.V1_5 to "V1.5",
            Opcodes.V1_6 to "V1.6",
            Opcodes.V1_7 to "V1.7",
            Opcodes.V1_8 to "V1.8",
            Opcodes.V9 to "V9",
            Opcodes.V10 to "V10",
            Opcodes.V11 to "V11",
            Opcodes.V12 to "V12",
            Opcodes.V13 to "V13",
            Opcodes.V14 to "V14",
            Opcodes.V15 to "V15",
            Opcodes.V16 to "V16",
            Opcodes.V17 to "V17",
            Opcodes.V18 to "V18",
            Opcodes.V19 to "V19",
            Opcodes.V20 to "V20",
            Opcodes.V21 to "V21"
        )

    }
}
