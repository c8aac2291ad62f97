package com.telralix.cat.bomxray.bone.graph

import com.telralix.cat.bomxray.graph.schema.EdgeEntity

/** A value flows from the source to the target. */
class Data : EdgeEntity
