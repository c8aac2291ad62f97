/*
 * Names the method a graph is built for, and prints it from the type names alone as
 * owner.name(parameters): return.
 */
package com.telralix.cat.bomxray.bone

import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.skeleton.type.Type

/** The method a bone or instruction graph is built for. Equality stays identity. */
class BoneMethod(
    val owner: Type,
    val name: String,
    val parameters: List<Type>,
    val returns: Type,
) : NodeEntity {
    /**
     * Parameters are joined by ", " inside parentheses. For example, owner Foo, name bar,
     * parameters int and String, returning void prints Foo.bar(int, String): void.
     */
    override fun toString(): String =
        "${owner.name}.$name${parameters.joinToString(", ", "(", ")") { it.name }}: ${returns.name}"
}
