/*
 * Orders bone labels by ascending index, for sorting labels or keeping them in sorted collections.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.label.BoneLabel

/** [BoneLabel] index comparator */
class BoneLabelIndexComparator : Comparator<BoneLabel> {
    override fun compare(a: BoneLabel, b: BoneLabel): Int {
        return compareValues(a.index, b.index)
    }
}
