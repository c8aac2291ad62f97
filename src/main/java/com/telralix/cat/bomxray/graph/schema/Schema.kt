package com.telralix.cat.bomxray.graph.schema

import kotlin.reflect.KClass

/**
 * The node and edge classes a graph is meant to hold, each listed by its exact class.
 */
class Schema(val nodes: Set<KClass<out NodeEntity>>, val edges: Set<KClass<out EdgeEntity>>)
