package com.telralix.cat.bomxray.bone

import com.telralix.cat.bomxray.bone.label.BoneScope
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.skeleton.type.Type

/**
 * What the class file's local-variable table says of the local in slot [index] within [scope].
 * Entries with equal fields are equal.
 */
data class LocalVariableMetadata(
    val name: String,
    val type: Type,
    val scope: BoneScope,
    val index: Int,
) : NodeEntity
