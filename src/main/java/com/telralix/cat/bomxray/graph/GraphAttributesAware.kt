/*
 * Exposes a mutable attribute map keyed by class on a graph.
 */
package com.telralix.cat.bomxray.graph

import kotlin.reflect.KClass

/**
 * A graph that carries attributes keyed by their class, such as the run's metric registry.
 */
interface GraphAttributesAware {
    val attributes: MutableMap<KClass<*>, Any>
}
