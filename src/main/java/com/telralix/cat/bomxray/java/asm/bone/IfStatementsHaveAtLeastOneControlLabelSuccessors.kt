/*
 * Verification rule that checks every IfStatement in the graph and reports one failure for each
 * one whose outgoing Control traversal reaches no BoneLabel node.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.graph.Control
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.statement.IfStatement
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.traverseOut
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity

internal object IfStatementsHaveAtLeastOneControlLabelSuccessors : BoneGraphVerificationRule() {
  override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
    graph
      .types.find<IfStatement>()
      .forEach { ifStatement ->
        val successors = graph.traverseOut(Control::class, BoneLabel::class, ifStatement)
          .toSet()
        // One or more label successors is enough to pass. For example, an if whose Control edges
        // lead only to statements yields an empty set here and fails.
        if (successors.isEmpty()) {
          context.failure("IfStatement has no BoneLabels as successors via Control edges: $ifStatement")
        }
      }
  }
}
