/*
 * Verification rule that checks each BoneStatement tagged TAIL has at least one outgoing
 * ControlFlowEdge leading to a BoneLabel. It finds statements through the graph's type index and
 * reports every offending statement to the rule context.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.graph.ControlFlowEdge
import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.statement.BoneStatement
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag

/**
 * [ControlTags.TAIL]-tagged statements should have an outgoing control edge to at least one [BoneLabel].
 */
internal object ControlFlowFromTailStatementToBoneLabel: BoneGraphVerificationRule() {
  override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {

    val typeIndex = graph.types

    val statements = typeIndex.find(BoneStatement::class)
        .filter { it.hasTag(ControlTags.TAIL) }

    for(statement in statements){

      // `adjacentNode` gives the node at the other end of the edge from the statement.
      val edgeToLabel = graph.outEdges(statement)
          .filterIsInstance<ControlFlowEdge>()
          .filter { graph.incidentNodes(it).adjacentNode(statement) is BoneLabel }

      // A failure is recorded per statement and the loop continues, so one run reports every
      // offender.
      if(edgeToLabel.count()==0) {
        context.failure("Statement labeled with ${ControlTags.TAIL} has no outgoing Control edge to a BoneLabel: $statement; $edgeToLabel")
      }
    }
  }
}
