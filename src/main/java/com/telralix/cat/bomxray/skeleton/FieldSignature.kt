package com.telralix.cat.bomxray.skeleton

import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.jackson.JacksonSerializable

/**
 * A field as accessed. Also a node of the bone graph; equality covers the value fields only.
 */
@Node(labels = ["FieldSignature", "Signature"])
data class FieldSignature(
    val owner: ClassName,
    val name: FieldName,
    val descriptor: FieldDescriptor,
    val qualifiers: Qualifiers
) : NodeEntity, JacksonSerializable {
    override fun toString(): String = "$owner.$name:$descriptor"
}
