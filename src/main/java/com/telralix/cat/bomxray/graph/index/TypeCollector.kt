/*
 * For each concrete class, computes the class and all its Kotlin superclasses and interfaces that
 * pass the Builder's predicate, and caches the list in a concurrent map. The predicate defaults to
 * accepting everything.
 */
package com.telralix.cat.bomxray.graph.index

import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass
import kotlin.reflect.full.allSuperclasses

/**
 * Lists the types an element is indexed under: its class and every superclass and interface that
 * passes the filter. The list is worked out once per class.
 */
class TypeCollector private constructor(private val filter: (KClass<*>) -> Boolean) {

    private val cache = ConcurrentHashMap<Class<*>, List<Class<*>>>()

    /**
     * The class itself goes through the filter too, so a rejected class is missing from its own
     * list. computeIfAbsent fills each key once.
     */
    fun typesOf(type: Class<*>): List<Class<*>> =
        cache.computeIfAbsent(type) { klass ->
            (listOf(klass.kotlin) + klass.kotlin.allSuperclasses).filter(filter).map { it.java }
        }

    class Builder {
        private var filter: (KClass<*>) -> Boolean = { true }

        /** Index only the types that [predicate] accepts. */
        fun filter(predicate: (KClass<*>) -> Boolean): Builder = apply { filter = predicate }

        fun build(): TypeCollector = TypeCollector(filter)
    }
}
