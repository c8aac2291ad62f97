/*
 * Groups the verification rules for a method's instruction graph into one RulesTask. The list
 * passes each rule object to RulesTask in the order written. The lambda states what the rule
 * context must provide before the rules run: a MutableGraph among its attributes. A new rule only
 * takes part once it is added to this list.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.common.rule.RulesTask
import com.telralix.cat.bomxray.graph.MutableGraph
import org.objectweb.asm.tree.MethodNode

class InstructionGraphVerificationTask(
    private val className: String,
    private val methodNode: MethodNode,
) : RulesTask(
    listOf(
        NoSelfLoops,
        AtLeastOneControlFlowSuccessorPerInstruction,
        AtLeastTwoControlFlowSuccessorsPerJumpInstruction,
        OutgoingControlFlowForLabelInstruction,
        BlockSanityOfSuccessorsForLabelInstruction,
        IncomingControlFlowForLabelInstruction,
        BlockSanityOfPredecessorsForLabelInstruction,
        LabelBlockSanity,
        AtLeastOneCreatesSuccessorForLabelInstruction,
        OutgoingControlFlowForLocationInstruction,
        LocalVariableMetadataScope,
        SentinelEntryExitReachability,
        MethodSentinelEntryConnectedness,
        InstructionsWithoutIncomingControlFlowAreLabelInstructions,
        ControlFlowFromReturnToSentinelExit,
        SentinelEntryDominatesAllInstructions,
        SentinelExitPostDominatesAllInstructions,
        ControlFlowGraphIsConnected,
        DefUseTagsOnLoadStoreInstructions,
        DefUseConnectivityForLoadStoreInstructions,
        NewOperationFrameValueDataFlowDirection,
        NewOperationFrameValueOutgoingDataFlowCardinality,
        MetadataEdgeSlot,
        FrameValueReachabilityToInstruction,
        ThrowsEdgePerThrowInstruction,
    ),
    { context ->
        with(context.attributes) {
            // The rules' verify methods work on a MutableGraph, so the task declares that the
            // context attributes must contain one.
            require<MutableGraph<*, *>>()
        }
    },
)
