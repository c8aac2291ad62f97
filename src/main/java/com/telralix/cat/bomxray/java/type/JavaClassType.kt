/*
 * Represents class and interface types by internal name, deriving the dotted name and descriptor
 * from it. of returns the shared JavaObject or JavaString object for their names and a new
 * instance otherwise, and namespaceOfOrNull reads a package out of a field descriptor.
 */
package com.telralix.cat.bomxray.java.type

import com.telralix.cat.bomxray.skeleton.type.ClassType

/**
 * The type of a class or interface, equal by internal name ("java/lang/String"). [JavaObject] and [JavaString] are
 * instances too, so they equal the class types of their names.
 */
open class JavaClassType protected constructor(val internalName: String) : JavaType(), ClassType {
    override val name: String = internalName.replace('/', '.')

    override val descriptor: String = "L$internalName;"

    /**
     * equals and hashCode are final so the singleton objects keep name-based equality with
     * instances made by of.
     */
    final override fun equals(other: Any?): Boolean = other is JavaClassType && other.internalName == internalName

    final override fun hashCode(): Int = internalName.hashCode()

    companion object {
        fun of(internalName: String): JavaClassType =
            when (internalName) {
                JavaObject.internalName -> JavaObject
                JavaString.internalName -> JavaString
                else -> JavaClassType(internalName)
            }

        /**
         * The package, dotted, of the class a descriptor names ("Ljava/lang/String;" and "[Ljava/lang/String;" give
         * "java.lang"), or null for the default package and for primitive types.
         */
        fun namespaceOfOrNull(descriptor: String): String? {
            // Example: "[[Ljava/util/List;" loses its brackets, passes the L...; test, yields
            // java/util/List and then java.util, while "LFoo;" has no slash and gives null.
            val element = descriptor.trimStart('[')
            if (!element.startsWith("L") || !element.endsWith(";")) {
                return null
            }
            val internalName = element.substring(1, element.length - 1)
            val index = internalName.lastIndexOf('/')
            return if (index > 0) internalName.substring(0, index).replace('/', '.') else null
        }
    }
}

object JavaObject : JavaClassType("java/lang/Object")

object JavaString : JavaClassType("java/lang/String")
