package com.telralix.cat.bomxray.bone.graph

import com.telralix.cat.bomxray.graph.schema.EdgeEntity

/** Points a node at what describes it, e.g. a variable at its local-variable metadata. */
class Meta : EdgeEntity
