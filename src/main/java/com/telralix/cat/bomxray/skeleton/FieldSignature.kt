/*
 * Identifies an accessed field by owner, name, type and qualifiers, and prints it as
 * Owner.name:type.
 */
package com.telralix.cat.bomxray.skeleton

import com.telralix.cat.bomxray.graph.schema.NodeEntity

/**
 * A field as accessed. Also a node of the bone graph; equality covers the value fields only.
 */
data class FieldSignature(
    val owner: ClassName,
    val name: FieldName,
    val descriptor: FieldDescriptor,
    val qualifiers: Qualifiers
) : NodeEntity {
    override fun toString(): String = "$owner.$name:$descriptor"
}
