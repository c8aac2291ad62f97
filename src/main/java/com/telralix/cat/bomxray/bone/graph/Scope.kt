package com.telralix.cat.bomxray.bone.graph

import com.telralix.cat.bomxray.graph.schema.EdgeEntity

/** Ties an exception handler or local-variable metadata to a label within its scope. */
class Scope : EdgeEntity
