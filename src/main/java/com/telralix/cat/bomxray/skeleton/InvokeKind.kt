/*
 * Names an invocation kind; the internal constructor limits instances to this module.
 */
package com.telralix.cat.bomxray.skeleton

/**
 * How a method is invoked. Only the [InvokeKinds] constants exist.
 */
class InvokeKind internal constructor(val name: String) {
    override fun toString(): String = name
}
