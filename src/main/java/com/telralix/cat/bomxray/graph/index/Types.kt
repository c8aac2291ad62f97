package com.telralix.cat.bomxray.graph.index

import com.telralix.cat.bomxray.graph.Graph
import com.telralix.cat.bomxray.graph.IndexedMutableGraph

/** The type index given to the graph's builder. Throws for a graph built without one. */
val <N : Any, E : Any> Graph<N, E>.types: TypeIndex<N, E>
    get() = checkNotNull((this as? IndexedMutableGraph<N, E>)?.typeIndex) { "Graph has no type index" }
