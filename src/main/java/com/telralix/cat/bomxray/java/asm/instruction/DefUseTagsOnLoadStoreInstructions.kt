/*
 * Checks that every local-variable load instruction in the graph carries the USES tag and every
 * store carries DEFINES. Two scans of the Instruction nodes pick out loads and stores by their ASM
 * opcode, and the two tag checks are joined into one pass-or-fail result.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.DataTags
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag
import org.objectweb.asm.Opcodes

/**
 * Verifies that all *LOAD and *STORE instructions have the correct def/use [DataTags] assigned to them.
 */

internal object DefUseTagsOnLoadStoreInstructions : InstructionGraphVerificationRule() {
	override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
		val loadInstructions = graph.types.find<Instruction>()
			.filter {
				when (it.instruction.opcode) {
					Opcodes.ILOAD -> true
					Opcodes.LLOAD -> true
					Opcodes.DLOAD -> true
					Opcodes.FLOAD -> true
					Opcodes.ALOAD -> true
					else -> false
				}
			}
		val storeInstructions = graph.types.find<Instruction>()
			.filter {
				when (it.instruction.opcode) {
					Opcodes.ISTORE -> true
					Opcodes.LSTORE -> true
					Opcodes.DSTORE -> true
					Opcodes.FSTORE -> true
					Opcodes.ASTORE -> true
					else -> false
				}
			}

		// On an empty sequence `all` yields true, so a graph with no loads, or no stores, passes
		// that half of the check.
		val loadTags = loadInstructions.all { it.hasTag(DataTags.USES) }
		val storeTags = storeInstructions.all { it.hasTag(DataTags.DEFINES) }

		// A single failure is raised for either case, without naming the instruction that lacks
		// its tag.
		if (!loadTags || !storeTags) {
			context.failure("IINC or *LOAD or *STORE instructions don't have the correct def/use tags")
		}
	}
}
