/*
 * Maps every type the collector lists to an insertion-ordered set of elements. add and remove
 * therefore touch one set per listed type, while find reads a single set keyed by the exact class
 * asked for.
 */
package com.telralix.cat.bomxray.graph.index

import kotlin.reflect.KClass

/**
 * The nodes and edges of a graph by type, kept current by the graph as elements are added and
 * removed. An element is found under each type its [collector] lists, so a search for a supertype
 * finds the instances of every subtype. Results keep insertion order.
 */
class TypeIndex<N : Any, E : Any>(private val collector: TypeCollector) {

    /**
     * Nodes and edges share this map, so a type common to both classes, such as a shared
     * interface, returns both kinds.
     */
    private val elements = HashMap<Class<*>, LinkedHashSet<Any>>()

    internal fun add(element: Any) {
        collector.typesOf(element.javaClass).forEach { elements.getOrPut(it) { LinkedHashSet() }.add(element) }
    }

    internal fun remove(element: Any) {
        // An emptied set stays in the map, and find then yields an empty sequence, just as for a
        // type never indexed.
        collector.typesOf(element.javaClass).forEach { elements[it]?.remove(element) }
    }

    /** Every indexed instance of [T]. */
    inline fun <reified T : Any> find(): Sequence<T> = find(T::class)

    /**
     * Every indexed instance of [type]. The sequence reads the index afresh each time it is
     * iterated, from a copy, so the graph may change while it is being walked.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> find(type: KClass<T>): Sequence<T> =
        Sequence { (elements[type.java]?.toList() ?: emptyList()).iterator() as Iterator<T> }
}
