/*
 * Node and edge classes go into insertion-ordered sets, so duplicates collapse. build copies the
 * sets, so later calls leave a built Schema unchanged.
 */
package com.telralix.cat.bomxray.graph.schema

import kotlin.reflect.KClass

/**
 * Collects the node and edge classes of a [Schema].
 */
class SchemaBuilder {
    private val nodes = LinkedHashSet<KClass<out NodeEntity>>()
    private val edges = LinkedHashSet<KClass<out EdgeEntity>>()

    fun node(type: KClass<out NodeEntity>): SchemaBuilder = apply { nodes += type }

    fun edge(type: KClass<out EdgeEntity>): SchemaBuilder = apply { edges += type }

    fun build(): Schema = Schema(nodes.toSet(), edges.toSet())
}
