/*
 * Contract for turning a raw field name string into FieldName.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.FieldName

interface FieldNameFactory {
    fun create(name: String): FieldName
}
