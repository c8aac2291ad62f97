/*
 * Holds the one instance of each class kind, so callers test a kind by identity against these
 * constants.
 */
package com.telralix.cat.bomxray.skeleton

object ClassKinds {
    val ANNOTATION_KIND = ClassKind("annotation")
    val INTERFACE_KIND = ClassKind("interface")
    val ENUM_KIND = ClassKind("enum")
    val RECORD_KIND = ClassKind("record")
    val CLASS_KIND = ClassKind("class")
}
