/*
 * Models a named class kind whose internal constructor keeps code outside this module from making
 * new kinds.
 */
package com.telralix.cat.bomxray.skeleton

/**
 * The kind of a class. Only the [ClassKinds] constants exist, so kinds compare by identity.
 */
class ClassKind internal constructor(val name: String) {
    override fun toString(): String = name
}
