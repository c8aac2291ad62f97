/*
 * Bridges the language-neutral skeleton types to their JVM forms: an unchecked cast to JavaType, a
 * descriptor built from a method's parameter and return types, and a ClassName built from a loaded
 * Kotlin class.
 */
package com.telralix.cat.bomxray.java.type

import com.telralix.cat.bomxray.skeleton.ClassName
import com.telralix.cat.bomxray.skeleton.MethodDescriptor
import com.telralix.cat.bomxray.skeleton.type.Type
import kotlin.reflect.KClass

/**
 * This type as a [JavaType]; every type of this code base is one.
 */
val Type.java: JavaType
    get() = this as JavaType

/**
 * The JVM method descriptor, e.g. "(ILjava/lang/String;)V".
 */
val MethodDescriptor.descriptor: String
    get() = parameters.joinToString("", "(", ")") { it.java.descriptor } + returns.java.descriptor

/**
 * The name of a loaded class, the same as the ClassNameFactory gives for its internal name.
 */
fun ClassName.Companion.of(klass: KClass<*>): ClassName {
    // Uses Java's binary name, so a nested class keeps its $, e.g. java.util.Map$Entry becomes
    // java/util/Map$Entry.
    val internalName = klass.java.name.replace('.', '/')
    val descriptor = "L$internalName;"
    return ClassName(klass.java.name, internalName, descriptor, JavaClassType.namespaceOfOrNull(descriptor))
}
