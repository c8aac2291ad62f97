/*
 * Joins Graph with Guava's MutableNetwork; create runs the given block on a fresh builder, then
 * builds, using the builder's defaults for anything left unset.
 */
package com.telralix.cat.bomxray.graph

import com.google.common.graph.MutableNetwork

/**
 * A [Graph] that nodes and edges can be added to and removed from.
 */
interface MutableGraph<N : Any, E : Any> : Graph<N, E>, MutableNetwork<N, E> {

    companion object {
        /** Build a new empty graph configured by [init]. */
        fun <N : Any, E : Any> create(init: MutableGraphBuilder<N, E>.() -> Unit): MutableGraph<N, E> =
            MutableGraphBuilder<N, E>().apply(init).build()
    }
}
