package com.telralix.cat.bomxray.bone.graph

import com.telralix.cat.bomxray.graph.schema.EdgeEntity

/**
 * An edge along which control passes: [Control] or [Throws]. Like every edge it keeps identity
 * equality, so one pair of nodes may carry several.
 */
abstract class ControlFlowEdge : EdgeEntity
