package com.telralix.cat.bomxray.bone.graph

import com.telralix.cat.bomxray.graph.schema.EdgeEntity

/** A frame value is consumed by an instruction. */
class Consumed : EdgeEntity
