/*
 * Checks a Bone graph for one rule: every BoneExpression node must hold at least one BoneValue
 * through an outgoing Contains edge. Each expression with none is reported to the rule context.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.expression.BoneExpression
import com.telralix.cat.bomxray.bone.graph.Contains
import com.telralix.cat.bomxray.bone.value.BoneValue
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.traverseOut

internal object BoneExpressionContainsAtLeastOneBoneValue : BoneGraphVerificationRule() {
    override fun verify(
        context: RuleContext,
        graph: MutableGraph<NodeEntity, EdgeEntity>
    ) {
        // Only BoneValue children count, so an expression whose Contains edges lead only to other
        // node kinds still fails.
        graph.types.find<BoneExpression>().forEach { expression  ->
            val children = graph.traverseOut<Contains>(expression).filterIsInstance<BoneValue>()
            if (children.none()) {
                context.failure("BoneExpression does not Contain at least one BoneValue: $expression")
            }
        }
    }
}
