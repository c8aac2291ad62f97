/*
 * Holds the structure tag constants and the factories for valued tags, all named structure.X by
 * the private helper. Each factory keeps its argument as the value's toString, so block of label 7
 * gives a tag named structure.BLOCK with the value L7. index builds its tag from INDEX's own name,
 * so that the two share a name.
 */
package com.telralix.cat.bomxray.bone.graph

import com.telralix.cat.bomxray.bone.expression.BoneOperator
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.label.BoneScope
import com.telralix.cat.bomxray.graph.tag.Tag

/**
 * Tags of a method's structure: positions, scopes, blocks, kinds and the roles of labels and
 * edges. The factories give valued tags; tags compare by name, so [INDEX] finds any `index(i)`.
 * Every name starts with the holder's namespace.
 */
object StructureTags {
    /**
     * Changing this renames every tag here, including the one index builds, since it reuses
     * INDEX's name.
     */
    private const val NAMESPACE = "structure"

    /** The name of every [index] tag; the position is its value. */
    val INDEX = tag("INDEX")

    /** A control edge to or from a sentinel label. */
    val LABEL_SENTINEL = tag("LABEL_SENTINEL")

    /** A control edge from a label to the first statement or instruction of its block. */
    val LABEL_HEAD = tag("LABEL_HEAD")

    /** A control edge from an empty block's label to the next statement. */
    val LABEL_NEXT = tag("LABEL_NEXT")

    /** A control edge from a jump to its target label. */
    val LABEL_JUMP = tag("LABEL_JUMP")

    /** A scope edge of an exception handler. */
    val EXCEPTION = tag("EXCEPTION")

    /** A scope edge of local-variable metadata. */
    val LOCAL = tag("LOCAL")

    /** The value a method returns. */
    val RETURN_TYPE = tag("RETURN_TYPE")

    /** A static method, field or parameter of a static method. */
    val STATIC = tag("STATIC")

    /** An exception handler of a finally block. */
    val FINALLY = tag("FINALLY")

    /** The default edge of a switch. */
    val CASE_DEFAULT = tag("CASE_DEFAULT")

    /**
     * For example, index(2) is a tag named structure.INDEX with the value 2.
     */
    fun index(index: Int) = Tag(INDEX.name, "$index")

    /**
     * The value is the scope's text, such as [L1, L4).
     */
    fun scope(scope: BoneScope) = tag("SCOPE", scope)

    /**
     * The value is the label's text: L3 for an ordinary label, and ENTRY, EXIT or FIRST for the
     * sentinel and special ones.
     */
    fun label(label: BoneLabel) = tag("LABEL", label)

    fun block(label: BoneLabel) = tag("BLOCK", label)

    /**
     * Only the constant's name is kept, not its enum class, so same-named constants of two enums
     * give equal values.
     */
    fun kind(kind: Enum<*>) = tag("KIND", kind.name)

    fun arity(arity: Int) = tag("ARITY", arity)

    fun operator(operator: BoneOperator) = tag("OPERATOR", operator)

    fun line(line: Int) = tag("LINE", line)

    /** The edge of a switch taken for the key [case]. */
    fun case(case: Int) = tag("CASE", case)

    /** The position of a control edge among those the instruction graph adds. */
    fun order(order: Int) = tag("ORDER", order)

    /**
     * A null value gives a tag with no value; any other value is kept as its toString.
     */
    private fun tag(name: String, value: Any? = null) = Tag("$NAMESPACE.$name", value?.toString())
}
