package com.telralix.cat.bomxray.bone

import com.telralix.cat.bomxray.graph.schema.EdgeEntity

/** Joins a parameter's value to its method; the edge is tagged with the parameter's index. */
class Parameter : EdgeEntity
