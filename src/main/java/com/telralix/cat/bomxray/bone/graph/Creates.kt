package com.telralix.cat.bomxray.bone.graph

import com.telralix.cat.bomxray.graph.schema.EdgeEntity

/** A label instruction creates the block label it starts. */
class Creates : EdgeEntity
