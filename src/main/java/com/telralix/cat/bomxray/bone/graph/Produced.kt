package com.telralix.cat.bomxray.bone.graph

import com.telralix.cat.bomxray.graph.schema.EdgeEntity

/** An instruction produces a frame value. */
class Produced : EdgeEntity
