/*
 * Orders parameter frame values by ascending index, so parameters can be sorted into index order.
 */
package com.telralix.cat.bomxray.java.asm.instruction

/** Parameter [FrameValue] comparator */
internal class ParameterFrameValueIndexComparator : Comparator<ParameterFrameValue> {
    override fun compare(a: ParameterFrameValue, b: ParameterFrameValue): Int {
        return compareValues(a.index, b.index)
    }
}
