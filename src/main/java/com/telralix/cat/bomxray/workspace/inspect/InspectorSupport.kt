/*
 * Sets the contract for workspace inspectors: accept decides which entries an inspector handles,
 * and extract builds their model, returned untyped so each inspector picks its own type.
 */
package com.telralix.cat.bomxray.workspace.inspect

import com.telralix.cat.bomxray.container.ContainerEntry

/**
 * Base of the inspectors a workspace scan runs over container entries: [accept] filters the entries, and [extract]
 * gives the model of each accepted one.
 */
abstract class InspectorSupport {
    abstract fun accept(entry: ContainerEntry): Boolean

    abstract fun extract(entry: ContainerEntry): Any
}
