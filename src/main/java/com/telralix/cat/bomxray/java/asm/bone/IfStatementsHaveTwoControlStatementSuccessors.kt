/*
 * Verification rule that checks every IfStatement in the graph and reports a failure for each one
 * whose outgoing Control traversal does not give exactly two BoneStatement nodes.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.graph.Control
import com.telralix.cat.bomxray.bone.statement.BoneStatement
import com.telralix.cat.bomxray.bone.statement.IfStatement
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.traverseOut
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity

internal object IfStatementsHaveTwoControlStatementSuccessors : BoneGraphVerificationRule() {
  override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
    graph
      .types.find<IfStatement>()
      .forEach { ifStatement ->
        val successors = graph.traverseOut(Control::class, BoneStatement::class, ifStatement)
        // Count on the raw traversal, with no toSet, so the number reflects whatever traverseOut
        // yields. For example, an if with only one statement successor gives 1 and fails, and
        // three successors give 3 and also fail.
        if (successors.count() != 2) {
          context.failure("IfStatement does not have 2 BoneStatements as successors via Control edges: $ifStatement")
        }
      }
  }
}
