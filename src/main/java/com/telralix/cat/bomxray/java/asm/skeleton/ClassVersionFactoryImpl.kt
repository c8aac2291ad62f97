package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.ClassVersion
import org.springframework.stereotype.Component

@Component
class ClassVersionFactoryImpl : ClassVersionFactory
{

    override fun create(version: Int): ClassVersion
    {
        // Versions missing from the table are not rejected. For example, 66 becomes the label
        // "V?(66)", so class files newer than the table still get a version.
        val name = CODE_NAMES.getOrElse(version) { "V?($version)" }
        return ClassVersion(PLATFORM_JVM, name)
    }

    companion object
    {

        const val PLATFORM_JVM = "JVM"

        private val CODE_NAMES = mapOf(
            196_653 to "V1.1",
            46 to "V1.2",
            47 to "V1.3",
            48 to "V1.4",
            49 to "V1.5",
            50 to "V1.6",
            51 to "V1.7",
            52 to "V1.8",
            53 to "V9",
            54 to "V10",
            55 to "V11",
            56 to "V12",
            57 to "V13",
            58 to "V14",
            59 to "V15",
            60 to "V16",
            61 to "V17",
            62 to "V18",
            63 to "V19",
            64 to "V20",
            65 to "V21"
        )

    }
}
