package com.telralix.cat.bomxray.bone.graph

import com.telralix.cat.bomxray.graph.schema.EdgeEntity

/** Joins the definition of a local slot to a use it reaches. */
class DefUse : EdgeEntity
