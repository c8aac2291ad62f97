/*
 * Prints ASM class text with label names fixed in advance. visitMethod finds the MethodNode of the
 * visited method in the ClassNode and fills the child textifier's labelNames in instruction order,
 * before any of that method's instructions are printed.
 */
package com.telralix.cat.bomxray.java.asm

import org.objectweb.asm.Opcodes
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.LabelNode
import org.objectweb.asm.tree.MethodNode
import org.objectweb.asm.util.Textifier
import java.util.LinkedHashMap

/**
 * Seeding labelNames makes labels print as L0, L1… in the order they appear in the method's
 * instruction list.
 */
class OrderedLabelTextifier(private val classNode: ClassNode) : Textifier(Opcodes.ASM9) {
    override fun createTextifier(): Textifier {
        // Nested textifiers must also be OrderedLabelTextifier with the same class, because the cast in
        // visitMethod relies on it.
        return OrderedLabelTextifier(classNode)
    }

    // Looks up the MethodNode matching the visited method so its labels can be named in order.
    override fun visitMethod(access: Int, name: String?, descriptor: String?, signature: String?, exceptions: Array<String>?): Textifier {
        // The child textifier collects this method's text. Seeding its names here means every
        // label already has a name before an instruction refers to it, instead of being named in
        // the order it is first met.
        val textifier = super.visitMethod(access, name, descriptor, signature, exceptions) as OrderedLabelTextifier
        // first throws NoSuchElementException if no method matches all four properties.
        classNode.methods.first {
            it.access == access &&
            it.name == name &&
            it.desc == descriptor &&
            it.signature == signature
        }.run {
            textifier.initLabelNames(this)
        }
        return textifier
    }

    private fun initLabelNames(method: MethodNode) {
        // A fresh map per method restarts numbering at L0, so the third LabelNode becomes "L2".
        labelNames = LinkedHashMap()
        method.instructions.filterIsInstance<LabelNode>().forEach { node ->
            val label = node.label
            // The map size before insertion is the next number, so names run L0, L1, L2 with no
            // gaps.
            labelNames[label] = "L${labelNames.size}"
        }
    }
}
