package com.telralix.cat.bomxray.skeleton.graph

import com.telralix.cat.bomxray.graph.schema.NodeEntity

/**
 * Base of the nodes that are built from a class's skeleton: instructions and frame values. Equality
 * stays identity.
 */
abstract class SkeletonNode : NodeEntity
