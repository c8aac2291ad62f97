/*
 * Data class grouping a method name, descriptor, bootstrap method handle and argument list,
 * compared and hashed by all four.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.MethodDescriptor
import com.telralix.cat.bomxray.skeleton.MethodHandle
import com.telralix.cat.bomxray.skeleton.MethodName

internal data class InvokeDynamicRequest(
  val name: MethodName,
  val descriptor: MethodDescriptor,
  val bootstrap: MethodHandle,
  val arguments: List<Any>
)
