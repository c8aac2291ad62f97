/*
 * Builds an EnumValue from a two-element string array, turning the first element into a ClassName
 * and keeping the second as given.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.ClassNameFactory
import com.telralix.cat.bomxray.skeleton.EnumValue
import org.springframework.stereotype.Component

@Component
class EnumValueFactoryImpl(val classNameFactory: ClassNameFactory) : EnumValueFactory
{
    // Any other length, including an empty array, throws IllegalArgumentException.
    override fun create(value: Array<String>): EnumValue = when
    {
        value.size == 2 -> EnumValue(
            classNameFactory.create(value[0]), value[1]
        )
        else -> throw IllegalArgumentException("Value must only be a 2 length String[]")
    }

}
