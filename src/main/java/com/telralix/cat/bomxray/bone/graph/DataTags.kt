/*
 * Holds the data-flow tag constants, each named data.X by the private helper. PREFIX is the bare
 * name data, which every edge from addDataEdge carries. Some tags mark roles within one method,
 * such as READ, WRITE, ARG and RETURN. Others mark the links between a call and the called
 * signature, such as CALL, INTER_ARG and INTER_RETURN. DEFINES and USES are reused by callers with
 * a web number as the value.
 */
package com.telralix.cat.bomxray.bone.graph

import com.telralix.cat.bomxray.graph.tag.Tag

/**
 * Tags of data flow: on [Data], [DefUse] and [Contains] edges, and on the values, variables and
 * signatures they join. Every name starts with the holder's namespace.
 */
object DataTags {
    /**
     * This keeps the names apart from the other tag objects even when the short names match, for
     * example data.ENTRY and control.ENTRY.
     */
    private const val NAMESPACE = "data"

    /** Marks every data edge. */
    val PREFIX = Tag(NAMESPACE)

    /** An edge from the entry sentinel to `this` or a parameter variable. */
    val ENTRY = tag("ENTRY")

    /** An edge from a returned value to the exit sentinel. */
    val EXIT = tag("EXIT")

    /** A value read by an expression or a field. */
    val READ = tag("READ")

    /** A value written to a variable, a field or an array. */
    val WRITE = tag("WRITE")

    /** The object a method is called on. */
    val CALL_RECEIVER = tag("CALL_RECEIVER")

    /** An argument of a call. */
    val ARG = tag("ARG")

    /** A returned value. */
    val RETURN = tag("RETURN")

    /** An edge from a call to the signature of the method it calls. */
    val CALL = tag("CALL")

    /** An edge from an argument to the parameter of the called signature. */
    val INTER_ARG = tag("INTER_ARG")

    /** An edge from the called signature's return to the variable assigned the result. */
    val INTER_RETURN = tag("INTER_RETURN")

    /** The signature of a called method. */
    val CALL_TARGET = tag("CALL_TARGET")

    /** An edge from a signature to one of its parameters. */
    val METHOD_PARAM = tag("METHOD_PARAM")

    /** An edge from a signature to its return. */
    val METHOD_RETURN = tag("METHOD_RETURN")

    /**
     * An instruction or parameter that defines a local slot. The value is the number of the
     * def-use web, written as `Tag(DEFINES.name, "$web")`.
     */
    val DEFINES = tag("DEFINES")

    /** An instruction that uses a local slot. The value is the number of the def-use web. */
    val USES = tag("USES")

    /** A def-use edge that passes through a merge of frame values. */
    val MERGE = tag("MERGE")

    /** The temporary variable that merged values are assigned to. */
    val MERGE_TARGET = tag("MERGE_TARGET")

    /** A value assigned to a merge's variable. */
    val MERGE_SOURCE = tag("MERGE_SOURCE")

    /**
     * Gives a tag built from the name alone. Valued tags are made by callers from a constant's
     * name: web 3 gives a tag named data.DEFINES with the value 3.
     */
    private fun tag(name: String) = Tag("$NAMESPACE.$name")
}
