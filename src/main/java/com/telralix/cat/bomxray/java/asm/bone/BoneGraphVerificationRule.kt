/*
 * Subclasses implement only verify. apply fetches the graph from the context attributes by its
 * type and hands it over. Each subclass logs under its own concrete class.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.common.rule.Rule
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import mu.KLogger
import mu.KotlinLogging
import org.slf4j.LoggerFactory

/**
 * Base for checks run against the bone graph, which must already be stored in the rule context's attributes.
 */
abstract class BoneGraphVerificationRule : Rule {
    /**
     * this::class is the runtime subclass, so log lines name the concrete rule.
     */
    protected val log: KLogger = KotlinLogging.logger(LoggerFactory.getLogger(this::class.java))

    override fun apply(context: RuleContext) {
        val graph = context.attributes.require<MutableGraph<NodeEntity, EdgeEntity>>()

        verify(context, graph)
    }

    abstract fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>)
}
