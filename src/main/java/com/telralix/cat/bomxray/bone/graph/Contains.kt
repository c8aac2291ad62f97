package com.telralix.cat.bomxray.bone.graph

import com.telralix.cat.bomxray.graph.schema.EdgeEntity

/** A whole holds a part: a statement its operands, an expression its values, a handler its label. */
class Contains : EdgeEntity
