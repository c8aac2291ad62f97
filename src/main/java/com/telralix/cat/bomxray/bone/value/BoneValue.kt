/*
 * Base of every operand node. Each subclass fixes its kind through a getter, so the kind follows
 * the class and never varies between instances of one class.
 */
package com.telralix.cat.bomxray.bone.value

import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.skeleton.type.Type

/**
 * A value of a method body: a constant, a variable, an expression, a caught exception, null or a
 * returned reference. Equality stays identity: two values of one type are still two nodes.
 */
abstract class BoneValue(val type: Type) : NodeEntity {
    /** What sort of value this is; the bone graph records it as a kind tag. */
    abstract val kind: Kind

    enum class Kind { CONSTANT, EXCEPTION, NULL, REFERENCE, VARIABLE, EXPRESSION }
}
