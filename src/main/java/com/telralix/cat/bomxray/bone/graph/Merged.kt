package com.telralix.cat.bomxray.bone.graph

import com.telralix.cat.bomxray.graph.schema.EdgeEntity

/** Two frame values that merge at a control-flow join. */
class Merged : EdgeEntity
