package com.telralix.cat.bomxray.bone

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.label.BoneScope
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.skeleton.type.Type

/**
 * A handler that catches exceptions of [type] thrown within [scope] and continues at [label]. A
 * `finally` handler catches any exception. Handlers with equal fields are equal.
 */
data class BoneExceptionHandler(
    val type: Type,
    val label: BoneLabel,
    val scope: BoneScope,
    val `finally`: Boolean,
) : NodeEntity
