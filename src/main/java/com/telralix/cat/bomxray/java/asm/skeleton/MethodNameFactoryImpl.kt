/*
 * Wraps a raw method name string in a MethodName, passing the string unchanged to its constructor.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.MethodName
import org.springframework.stereotype.Component

@Component
public class MethodNameFactoryImpl : MethodNameFactory {
    override fun create(name: String): MethodName = MethodName(name)
}
