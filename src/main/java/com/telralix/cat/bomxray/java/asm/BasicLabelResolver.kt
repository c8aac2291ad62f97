/*
 * Renders an ASM Label as text using the label's own toString result.
 */
package com.telralix.cat.bomxray.java.asm

import org.objectweb.asm.Label
import org.springframework.stereotype.Component

@Component
object BasicLabelResolver : LabelResolver {
  override fun apply(label: Label): String {
    return label.toString()
  }
}
