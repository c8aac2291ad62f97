/*
 * Collects graph options, then builds a Guava network and wraps it as the indexed graph.
 */
package com.telralix.cat.bomxray.graph

import com.google.common.graph.NetworkBuilder
import com.telralix.cat.bomxray.graph.index.TypeIndex
import com.telralix.cat.bomxray.graph.schema.Schema

/**
 * Configures and builds a [MutableGraph]. The graph keeps [types], when given, current as nodes
 * and edges come and go, and holds [schema] among its attributes.
 */
class MutableGraphBuilder<N : Any, E : Any> {
    /**
     * By default the graph is directed, with no self-loops and no parallel edges, unless the init
     * block changes this.
     */
    var directed: Boolean = true
    var allowSelfLoops: Boolean = false
    var allowParallelEdges: Boolean = false
    var schema: Schema? = null
    var types: TypeIndex<N, E>? = null

    fun build(): MutableGraph<N, E> {
        val network = (if (directed) NetworkBuilder.directed() else NetworkBuilder.undirected())
            .allowsSelfLoops(allowSelfLoops)
            .allowsParallelEdges(allowParallelEdges)
            .build<N, E>()
        // The schema, when given, is stored in the attributes with Schema's class as its key.
        return IndexedMutableGraph(network, types).also { graph ->
            schema?.let { graph.attributes[Schema::class] = it }
        }
    }
}
