/*
 * A thin wrapper over Guava's ToStringHelper; the simple class name comes from the object or class
 * given to create.
 */
package com.telralix.cat.bomxray.common.text

import com.google.common.base.MoreObjects
import kotlin.reflect.KClass

/**
 * Builds `toString` text of the form `SimpleName{name=value, value}`.
 */
class ToStringBuilder private constructor(private val helper: MoreObjects.ToStringHelper) {

    companion object {
        fun create(obj: Any): ToStringBuilder = ToStringBuilder(MoreObjects.toStringHelper(obj))

        fun create(type: KClass<*>): ToStringBuilder = ToStringBuilder(MoreObjects.toStringHelper(type.java))
    }

    /**
     * Returns this builder so calls can chain; a null value prints as null.
     */
    fun add(name: String, value: Any?): ToStringBuilder = apply { helper.add(name, value) }

    /** Add an unnamed value. */
    fun add(value: Any?): ToStringBuilder = apply { helper.addValue(value) }

    fun build(): String = helper.toString()

    /**
     * toString builds the text, so the builder itself can be logged.
     */
    override fun toString(): String = build()
}
