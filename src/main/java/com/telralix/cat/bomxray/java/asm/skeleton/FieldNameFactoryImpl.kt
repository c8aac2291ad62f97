/*
 * Wraps a raw field name string in a FieldName as is, without validation.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.FieldName
import org.springframework.stereotype.Component

@Component
class FieldNameFactoryImpl : FieldNameFactory
{
    override fun create(name: String): FieldName = FieldName(name)
}
