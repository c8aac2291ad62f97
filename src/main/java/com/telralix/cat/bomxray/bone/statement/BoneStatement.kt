package com.telralix.cat.bomxray.bone.statement

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.value.BoneValue
import com.telralix.cat.bomxray.graph.schema.NodeEntity

/**
 * A statement of a method body. [values] are its direct operands, and [fallsThrough] tells whether
 * control may pass on to the next statement. Equal-looking statements (two `return`s, say) are
 * distinct nodes, so equality stays identity.
 */
abstract class BoneStatement(val values: List<BoneValue>, val fallsThrough: Boolean) : NodeEntity {
    /** The label of the block that holds the statement, once it is added to one. */
    var block: BoneLabel? = null

    /** The source line of the statement's block, if known. */
    var location: BoneLocation? = null
}
