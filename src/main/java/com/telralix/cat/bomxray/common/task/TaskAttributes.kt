/*
 * A thread-safe typed store shared across tasks, backed by a concurrent map keyed by class.
 */
package com.telralix.cat.bomxray.common.task

import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

/**
 * Values shared by the tasks of a run, one per type. A value is stored under the class named at
 * the call (`put<MutableGraph<*, *>>(graph)` is found by `require(MutableGraph::class)`), not under
 * the class of the value.
 */
class TaskAttributes {

    /**
     * Holds one value per key class, so a later put under the same class replaces the earlier
     * value.
     */
    private val values = ConcurrentHashMap<KClass<*>, Any>()

    /** The value stored under [T]; throws if there is none. */
    inline fun <reified T : Any> require(): T = require(T::class)

    /** The value stored under [type]; throws if there is none. */
    fun <T : Any> require(type: KClass<T>): T =
        type.java.cast(values[type] ?: throw IllegalStateException("No attribute of type ${type.java.name}"))

    /** Store [value] under [T], replacing any value there. */
    inline fun <reified T : Any> put(value: T) = put(T::class, value)

    /** The same as [put]. */
    inline fun <reified T : Any> set(value: T) = put(T::class, value)

    /**
     * Published so that the inline reified put and set can call it from code inlined into other
     * modules.
     */
    @PublishedApi
    internal fun <T : Any> put(type: KClass<T>, value: T) {
        values[type] = value
    }
}
