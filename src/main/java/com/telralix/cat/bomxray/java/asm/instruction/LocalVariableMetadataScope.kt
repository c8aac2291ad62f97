/*
 * Verifies local variable metadata against the labels it is scoped to: for each
 * LocalVariableMetadata it collects the targets of its outgoing Scope edges and records a failure
 * if there are none or if any target falls outside metadata.scope.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.LocalVariableMetadata
import com.telralix.cat.bomxray.bone.graph.Scope
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.traverseOut

/**
 * Each [LocalVariableMetadata] needs at least one [Scope] edge, and every Scope edge must lead to a
 * [BoneLabel] inside the variable's scope. Each failing metadata is reported once.
 */
internal object LocalVariableMetadataScope : InstructionGraphVerificationRule() {
    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
        for (metadata in graph.types.find<LocalVariableMetadata>()) {
            val targets = graph.traverseOut(Scope::class, metadata)

            // After the !is BoneLabel test, the in-scope check only ever sees BoneLabel targets; a
            // Scope edge to any other kind of node fails at once.
            if (targets.none() || targets.any { it !is BoneLabel || it !in metadata.scope }) {
                context.failure("LocalVariableMetadata without Scope edges or with Scope edges to labels outside ${metadata.scope}: $metadata")
            }
        }
    }
}
