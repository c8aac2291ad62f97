/*
 * Forwards everything to its Guava network by delegation and overrides only the five mutators, so
 * the optional type index always matches the network's contents.
 */
package com.telralix.cat.bomxray.graph

import com.google.common.graph.EndpointPair
import com.google.common.graph.MutableNetwork
import com.telralix.cat.bomxray.graph.index.TypeIndex
import kotlin.reflect.KClass

/**
 * The [MutableGraph] implementation: a Guava [MutableNetwork] that also keeps [typeIndex], when
 * there is one, in step with every node and edge added or removed.
 */
internal class IndexedMutableGraph<N : Any, E : Any>(
    private val network: MutableNetwork<N, E>,
    val typeIndex: TypeIndex<N, E>?,
) : MutableGraph<N, E>, GraphAttributesAware, MutableNetwork<N, E> by network {

    /**
     * Attributes belong to this instance and keep insertion order; the builder puts the schema
     * here.
     */
    override val attributes: MutableMap<KClass<*>, Any> = LinkedHashMap()

    override fun addNode(node: N): Boolean =
        network.addNode(node).also { added -> if (added) typeIndex?.add(node) }

    /** Missing endpoints are added first, as Guava would, so that they are indexed too. */
    override fun addEdge(nodeU: N, nodeV: N, edge: E): Boolean {
        // Adding the endpoints here rather than inside Guava lets the index see new nodes; for
        // existing nodes addNode returns false and nothing changes.
        addNode(nodeU)
        addNode(nodeV)
        return network.addEdge(nodeU, nodeV, edge).also { added -> if (added) typeIndex?.add(edge) }
    }

    override fun addEdge(endpoints: EndpointPair<N>, edge: E): Boolean =
        addEdge(endpoints.nodeU(), endpoints.nodeV(), edge)

    /** Removes the node's edges along with it, from the network and from the index. */
    override fun removeNode(node: N): Boolean {
        // The edges are read before removal, while the node still exists, because incidentEdges
        // throws for a node not in the graph.
        val edges = if (network.nodes().contains(node)) network.incidentEdges(node).toList() else emptyList()
        return network.removeNode(node).also { removed ->
            if (removed) {
                // The index is updated only when the network reports a removal.
                typeIndex?.remove(node)
                edges.forEach { typeIndex?.remove(it) }
            }
        }
    }

    override fun removeEdge(edge: E): Boolean =
        network.removeEdge(edge).also { removed -> if (removed) typeIndex?.remove(edge) }

    /** Any one of the edges from [nodeU] to [nodeV]; Guava's version throws on parallel edges. */
    override fun edgeConnectingOrNull(nodeU: N, nodeV: N): E? =
        network.edgesConnecting(nodeU, nodeV).firstOrNull()

    override fun toString(): String = network.toString()
}
