/*
 * Holds one instance per JVM invoke instruction kind, compared by identity as the inspector tests
 * do.
 */
package com.telralix.cat.bomxray.skeleton

object InvokeKinds {
    val VIRTUAL_KIND = InvokeKind("virtual")
    val SPECIAL_KIND = InvokeKind("special")
    val STATIC_KIND = InvokeKind("static")
    val INTERFACE_KIND = InvokeKind("interface")
    val DYNAMIC_KIND = InvokeKind("dynamic")
}
