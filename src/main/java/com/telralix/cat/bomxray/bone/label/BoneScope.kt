/*
 * A half-open range of labels used for protected code and variable lifetimes. Membership is
 * decided by index alone, except that sentinel labels are never inside.
 */
package com.telralix.cat.bomxray.bone.label

/**
 * The labels from [start] up to, but not including, [end]: the range a try block protects or a
 * local variable lives in.
 */
data class BoneScope(val start: BoneLabel, val end: BoneLabel) {
    /**
     * For example, the scope [L2, L5) holds L2, L3 and L4 but not L5. ENTRY and EXIT are never
     * held, whatever the bounds.
     */
    operator fun contains(label: BoneLabel): Boolean =
        label !is SentinelLabel && label.index >= start.index && label.index < end.index

    override fun toString(): String = "[$start, $end)"
}
