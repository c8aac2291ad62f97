package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.statement.BoneStatement
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.skeleton.MethodBody

/**
 * The body of a method as a bone graph.
 *
 * @param statements
 *  The statements in block order; the `block` of each is the label of its block
 */
class BoneMethodBody(
    val graph: MutableGraph<NodeEntity, EdgeEntity>,
    val statements: List<BoneStatement>,
) : MethodBody
