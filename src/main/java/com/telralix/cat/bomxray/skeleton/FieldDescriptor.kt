/*
 * Wraps a field's type as its descriptor and prints as the type's source form.
 */
package com.telralix.cat.bomxray.skeleton

import com.telralix.cat.bomxray.skeleton.type.Type

data class FieldDescriptor(val type: Type) {
    override fun toString(): String = type.toString()
}
