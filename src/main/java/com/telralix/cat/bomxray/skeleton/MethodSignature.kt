/*
 * Identifies a called method and exposes its parameter and return slots as child graph nodes. Each
 * child points back to its signature and prints as Owner.name(desc)#index or #return.
 */
package com.telralix.cat.bomxray.skeleton

import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.skeleton.type.Type

/**
 * A method as called: owner, name, descriptor and qualifiers. It is also a node of the bone graph, holding one
 * [Parameter] node per descriptor parameter and a [Return] node. Equality covers the four value fields only.
 */
data class MethodSignature(
    val owner: ClassName,
    val name: MethodName,
    val descriptor: MethodDescriptor,
    val qualifiers: Qualifiers
) : NodeEntity {
    /**
     * Built on first use and then cached per instance; two equal signatures build separate but
     * equal Parameter lists, because Parameter compares by signature, index and type.
     */
    val parameters: List<Parameter> by lazy {
        descriptor.parameters.mapIndexed { index, type -> Parameter(this, index, type) }
    }

    val returns: Return by lazy { Return(this, descriptor.returns) }

    override fun toString(): String = "$owner.$name$descriptor"

    data class Parameter(val signature: MethodSignature, val index: Int, val type: Type) : NodeEntity {
        override fun toString(): String = "$signature#$index"
    }

    data class Return(val signature: MethodSignature, val type: Type) : NodeEntity {
        override fun toString(): String = "$signature#return"
    }
}
