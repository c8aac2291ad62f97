package com.telralix.cat.bomxray.bone.statement

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.graph.schema.NodeEntity

/** The source [line] that starts at [label]. */
data class BoneLocation(val line: Int, val label: BoneLabel) : NodeEntity
