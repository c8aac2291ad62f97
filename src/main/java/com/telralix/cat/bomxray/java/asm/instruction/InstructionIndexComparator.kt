/*
 * Orders instructions by ascending index, the position each one was given when it was added.
 */
package com.telralix.cat.bomxray.java.asm.instruction

/** Instruction index comparator */
internal class InstructionIndexComparator : Comparator<Instruction> {
    override fun compare(a: Instruction, b: Instruction): Int {
        return compareValues(a.index, b.index)
    }
}
