/*
 * Models block labels as graph nodes that compare by class, index and name. Two fixed sentinels
 * sit at the extreme indices, and one special label at index 0 stands for the code before the
 * first ASM label. None of the constructors is public, so instances come only from create, the
 * sentinels and FIRST.
 */
package com.telralix.cat.bomxray.bone.label

import com.telralix.cat.bomxray.graph.schema.NodeEntity

/**
 * A block label of a method: the range of instructions that starts at one ASM label. Labels order by
 * [index]; [name] is the text of the ASM label it stands for. Two labels with the same index and name
 * are equal, so the label managers of one method hand out equal labels.
 */
open class BoneLabel protected constructor(val index: Int, val name: String) : NodeEntity {
    /**
     * The class is compared too, so a SentinelLabel or SpecialLabel never equals a plain label
     * that has the same index and name.
     */
    override fun equals(other: Any?): Boolean =
        other is BoneLabel && other::class == this::class && other.index == index && other.name == name

    /**
     * Equal labels share index and name, so they always hash alike; the class is left out of the
     * hash.
     */
    override fun hashCode(): Int = 31 * index + name.hashCode()

    /**
     * Prints only the index, for example L5; the name is not shown.
     */
    override fun toString(): String = "L$index"

    companion object {
        fun create(index: Int, name: String): BoneLabel = BoneLabel(index, name)
    }
}

/**
 * The entry and exit of every method. ENTRY comes before and EXIT after every other label, and no
 * scope holds either.
 */
class SentinelLabel private constructor(index: Int, name: String) : BoneLabel(index, name) {
    override fun toString(): String = name

    companion object {
        /**
         * Int.MIN_VALUE and Int.MAX_VALUE place these before and after every other label's index.
         */
        val ENTRY_LABEL = SentinelLabel(Int.MIN_VALUE, "ENTRY")
        val EXIT_LABEL = SentinelLabel(Int.MAX_VALUE, "EXIT")
    }
}

/** A real block label that no ASM label stands for. */
class SpecialLabel private constructor(index: Int, name: String) : BoneLabel(index, name) {
    override fun toString(): String = name

    companion object {
        /** The block of the instructions before a method's first label. */
        val FIRST_LABEL = SpecialLabel(0, "FIRST")
    }
}
