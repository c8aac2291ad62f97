/*
 * A single-method functional interface that turns an ASM Label into display text.
 */
package com.telralix.cat.bomxray.java.asm

import org.objectweb.asm.Label

fun interface LabelResolver {
  fun apply(label: Label): String
}
