package com.telralix.cat.bomxray.bone.graph

import com.telralix.cat.bomxray.graph.schema.EdgeEntity

/** Points a node at its type. */
class TypeOf : EdgeEntity
