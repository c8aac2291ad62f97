/*
 * Models a JVM method type as a Java type whose name and printed form are both its descriptor, so
 * it prints as "(I)V" rather than in source form.
 */
package com.telralix.cat.bomxray.java.type

import com.telralix.cat.bomxray.skeleton.type.MethodType
import com.telralix.cat.bomxray.skeleton.type.Type

/**
 * A method type, e.g. of a MethodType constant: [descriptor] "(I)V" with its argument and result types.
 */
data class JavaMethodType(
    override val descriptor: String,
    val arguments: List<Type>,
    val result: Type
) : JavaType(), MethodType {
    override val name: String
        get() = descriptor

    override fun toString(): String = descriptor
}
