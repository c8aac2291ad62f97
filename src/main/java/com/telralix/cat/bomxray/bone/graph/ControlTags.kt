/*
 * Holds the control-flow tag constants. Each one is named control.X by the private helper, except
 * PREFIX, which is the bare namespace. The loop finder puts LOOP_HEAD, LOOP_TAIL and LOOP_BACKEDGE
 * on nodes and edges, and printing code reads tags back with hasTag.
 */
package com.telralix.cat.bomxray.bone.graph

import com.telralix.cat.bomxray.graph.tag.Tag

/**
 * Tags of control flow: on statements, instructions and labels, and on [Control] and [Throws]
 * edges. Every name starts with the holder's namespace, so these never match a [DataTags] or
 * [StructureTags] tag of the same short name.
 */
object ControlTags {
    /**
     * Changing this renames every tag in this object, PREFIX included.
     */
    private const val NAMESPACE = "control"

    /** Marks every control-flow edge. */
    val PREFIX = Tag(NAMESPACE)

    /** The first statement of a method. */
    val ENTRY = tag("ENTRY")

    /** The first statement of a block. */
    val HEAD = tag("HEAD")

    /** The last statement of a block. */
    val TAIL = tag("TAIL")

    /** An edge from a block's last statement to the statement after it. */
    val FALLTHROUGH = tag("FALLTHROUGH")

    /** An if or switch statement. */
    val CONDITION = tag("CONDITION")

    /** A return statement. */
    val EXIT = tag("EXIT")

    /** A jump, or its edge, whose target label has no statement at or after it. */
    val DEAD_END = tag("DEAD_END")

    /** An instruction, or its label, that no control flow from the entry reaches. */
    val UNREACHABLE = tag("UNREACHABLE")

    /** An edge from a statement to the signature of the method it calls. */
    val CALL = tag("CALL")

    /** The head of a loop: the target of a back edge. */
    val LOOP_HEAD = tag("LOOP_HEAD")

    /** The source of a back edge. */
    val LOOP_TAIL = tag("LOOP_TAIL")

    /** An edge from a loop's tail back to its head. */
    val LOOP_BACKEDGE = tag("LOOP_BACKEDGE")

    /**
     * For example, tag("HEAD") gives a tag named control.HEAD.
     */
    private fun tag(name: String) = Tag("$NAMESPACE.$name")
}
