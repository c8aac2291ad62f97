package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.bone.graph.DataTags
import com.telralix.cat.bomxray.bone.graph.DefUse
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag
import com.telralix.cat.bomxray.graph.traverseIn

/**
 * For any instruction which USES a slot, at least one incoming DefUse edge must exist, and every such edge must come
 * from a node which DEFINES the same slot or from the parameter frame value defining function args.
 */
internal object DefUseConnectivityForLoadStoreInstructions : InstructionGraphVerificationRule() {
	override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
		// Instructions tagged UNREACHABLE or DEAD_END are exempt, so a USES instruction carrying
		// either tag is never checked for defs.
		graph.types
			.find<Instruction>()
			.filter { it.hasTag(DataTags.USES) }
			.filterNot { it.hasTag(ControlTags.UNREACHABLE, ControlTags.DEAD_END) }
			.forEach { use ->
				val instructionIndex = instructionIndex(use)

				val defSources = graph.traverseIn(DefUse::class, use)

					// A def node may be connected to `use` by several DefUse edges. Edges tagged MERGE are not
					// relevant for the correctness of `use`, so only defs with at least one non-MERGE edge are kept.
					.filter { def ->
						val edgeBetweenDefAndUse = graph.edgesConnecting(def, use).filterIsInstance<DefUse>()
						edgeBetweenDefAndUse.any { edge -> !edge.hasTag(DataTags.MERGE) }
					}

				// The any() check is needed because all() on an empty sequence is true; without it
				// a use whose only edges are MERGE, or that has none at all, would pass.
				val useHasCorrespondingDefs =
					defSources.any() && defSources.all { defSource ->
						(defSource is ParameterFrameValue && defSource.hasTag(DataTags.DEFINES))
							|| (defSource is Instruction && defSource.slot == use.slot && defSource.hasTag(DataTags.DEFINES))
					}

				// Each failing use is reported separately, with its instruction index.
				if (!useHasCorrespondingDefs) {
					context.failure(
						"An Instruction tagged USES does not receive DefUse edge from a corresponding DEFINES node for that slot [$instructionIndex]: $use"
					)
				}
			}
	}
}
