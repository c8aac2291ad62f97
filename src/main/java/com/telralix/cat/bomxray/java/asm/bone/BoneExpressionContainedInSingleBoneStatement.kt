/*
 * Checks a Bone graph for one rule: every BoneExpression node must have exactly one BoneStatement
 * that holds it through an incoming Contains edge. Any expression that breaks the rule is reported
 * to the rule context.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.expression.BoneExpression
import com.telralix.cat.bomxray.bone.graph.Contains
import com.telralix.cat.bomxray.bone.statement.BoneStatement
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.traverseIn

internal object BoneExpressionContainedInSingleBoneStatement: BoneGraphVerificationRule() {
    override fun verify(
        context: RuleContext,
        graph: MutableGraph<NodeEntity, EdgeEntity>
    ) {
        // Incoming Contains sources that are not BoneStatements are filtered out before counting,
        // so they neither satisfy nor break the rule.
        graph.types.find<BoneExpression>().forEach { expression  ->
            val parents = graph.traverseIn<Contains>(expression).filterIsInstance<BoneStatement>()
            // Both zero and two or more containing statements report the same failure for this
            // expression.
            if (parents.count() != 1) {
                context.failure("BoneExpression is not Contained in a single BoneStatement: $expression")
            }
        }
    }
}
