/*
 * One-step edge walks, filtered by the runtime class of the edge and, in some forms, of the far
 * node. The KClass forms work on any graph; the reified overloads fix the graph to NodeEntity and
 * EdgeEntity and pass their type arguments on. @JvmName gives the reified overloads distinct JVM
 * names, since their erased signatures would otherwise clash. The node-typed forms cast only after
 * filtering with isInstance, and the unchecked cast relies on that filter.
 */
package com.telralix.cat.bomxray.graph

import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import kotlin.reflect.KClass

/*
 * Walks one step along edges of a given type (subtypes included). Each matching edge yields its far
 * node, so two parallel edges yield the same node twice. The sequences read the graph each time
 * they are iterated.
 */

/** The targets of the out-edges of [node] that are instances of [edgeType]. */
fun <N : Any, E : Any> Graph<N, E>.traverseOut(edgeType: KClass<out E>, node: N): Sequence<N> =
    Sequence {
        // adjacentNode gives the far end, or the node itself for a self-loop; outEdges throws for
        // a node not in the graph, but only when the sequence is iterated.
        outEdges(node).filter { edgeType.java.isInstance(it) }.map { incidentNodes(it).adjacentNode(node) }.iterator()
    }

/** The targets of the out-edges of [node] that are instances of [edgeType] and of [nodeType]. */
@Suppress("UNCHECKED_CAST")
fun <N : Any, E : Any, T : Any> Graph<N, E>.traverseOut(edgeType: KClass<out E>, nodeType: KClass<out T>, node: N): Sequence<T> =
    traverseOut(edgeType, node).filter { nodeType.java.isInstance(it) } as Sequence<T>

/** The sources of the in-edges of [node] that are instances of [edgeType]. */
fun <N : Any, E : Any> Graph<N, E>.traverseIn(edgeType: KClass<out E>, node: N): Sequence<N> =
    Sequence {
        // In an undirected graph inEdges and outEdges both give every incident edge, so the two
        // walks return the same nodes.
        inEdges(node).filter { edgeType.java.isInstance(it) }.map { incidentNodes(it).adjacentNode(node) }.iterator()
    }

/** The sources of the in-edges of [node] that are instances of [edgeType] and of [nodeType]. */
@Suppress("UNCHECKED_CAST")
fun <N : Any, E : Any, T : Any> Graph<N, E>.traverseIn(edgeType: KClass<out E>, nodeType: KClass<out T>, node: N): Sequence<T> =
    traverseIn(edgeType, node).filter { nodeType.java.isInstance(it) } as Sequence<T>

/** [traverseOut] over edges of type [X]. */
@JvmName("traverseOutOver")
inline fun <reified X : EdgeEntity> Graph<NodeEntity, EdgeEntity>.traverseOut(node: NodeEntity): Sequence<NodeEntity> =
    traverseOut(X::class, node)

/** [traverseOut] over edges of type [X] to nodes of type [T]. */
@JvmName("traverseOutOverTo")
inline fun <reified X : EdgeEntity, reified T : NodeEntity> Graph<NodeEntity, EdgeEntity>.traverseOut(node: NodeEntity): Sequence<T> =
    traverseOut(X::class, T::class, node)

/** [traverseIn] over edges of type [X]. */
@JvmName("traverseInOver")
inline fun <reified X : EdgeEntity> Graph<NodeEntity, EdgeEntity>.traverseIn(node: NodeEntity): Sequence<NodeEntity> =
    traverseIn(X::class, node)

/** [traverseIn] over edges of type [X] from nodes of type [T]. */
@JvmName("traverseInOverFrom")
inline fun <reified X : EdgeEntity, reified T : NodeEntity> Graph<NodeEntity, EdgeEntity>.traverseIn(node: NodeEntity): Sequence<T> =
    traverseIn(X::class, T::class, node)
