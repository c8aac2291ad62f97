/*
 * Defines the language-neutral type node with a printable name, plus marker subtypes for class
 * types and method types.
 */
package com.telralix.cat.bomxray.skeleton.type

import com.telralix.cat.bomxray.graph.schema.NodeEntity

/** A type of the analysed language. Types are graph nodes: values point at them with TypeOf edges. */
interface Type : NodeEntity {
    val name: String
}

/** The type of a class. */
interface ClassType : Type

/** The type of a method: its arguments and result. */
interface MethodType : Type
