/*
 * Groups the listed bone-graph rules into one RulesTask. The second argument requires a
 * MutableGraph in the context attributes, which every rule's apply reads.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.common.rule.RulesTask
import com.telralix.cat.bomxray.graph.MutableGraph

/**
 * Bundles the bone-graph rules into one task. It runs after [IdentifyLoopsTask], since [LoopTailBackEdgeTags] checks
 * the loop tags.
 */
class BoneGraphVerificationTask : RulesTask(
    listOf(
        NoSelfLoops,
        BoneExpressionContainsAtLeastOneBoneValue,
        BoneExpressionContainedInSingleBoneStatement,
        ControlFlowFromTailStatementToBoneLabel,
        IfStatementsHaveAtLeastOneControlLabelSuccessors,
        IfStatementsHaveTwoControlStatementSuccessors,
        LocalVariableMetadataConnectedOnlyToLocalVariable,
        LoopTailBackEdgeTags,
        ReturnStatementConnectedByControlToSentinelExit,
    ),
    { context ->
        with(context.attributes) {
            require<MutableGraph<*, *>>()
        }
    },
)
