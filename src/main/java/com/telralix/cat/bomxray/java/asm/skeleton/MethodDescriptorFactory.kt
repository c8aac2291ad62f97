/*
 * Declares the single conversion from a descriptor string to a MethodDescriptor.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.MethodDescriptor

/**
 * Turns a JVM method descriptor string into a MethodDescriptor.
 */
interface MethodDescriptorFactory {
    fun create(descriptor: String): MethodDescriptor
}
