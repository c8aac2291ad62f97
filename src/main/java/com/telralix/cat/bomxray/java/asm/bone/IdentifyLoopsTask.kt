/*
 * Finds loops in the statement control flow, starting at the statement tagged ENTRY, and builds a
 * map from each loop member statement to its loop header. It takes the builder's statement list
 * and the mutable graph from the task attributes, narrows the graph to BoneStatement nodes joined
 * by ControlFlowEdge edges, and passes that subgraph to IterativeLoopIdentifier. The map is local
 * to run, and this code only writes it to the trace log.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.graph.ControlFlowEdge
import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.bone.graph.IterativeLoopIdentifier
import com.telralix.cat.bomxray.bone.statement.BoneStatement
import com.telralix.cat.bomxray.common.task.Task
import com.telralix.cat.bomxray.common.task.TaskContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.subgraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag
import mu.KotlinLogging

class IdentifyLoopsTask : Task {

  companion object {
    private val log = KotlinLogging.logger {}
  }

  override fun run(context: TaskContext) {
    val builderContext = context.attributes
      .require(BonesBuilderContext::class)

    val statements = builderContext.statements

    val graph = context.attributes
      .require<MutableGraph<NodeEntity, EdgeEntity>>()

    // Restrict the graph to statements connected by control flow edges
    val statementControlGraph = graph.subgraph(
      graph.types.find<BoneStatement>().toSet(),
      graph.types.find<ControlFlowEdge>().toSet()
    )

    // Keyed by member statement, so each statement maps to exactly one header.
    val loopHeaders = mutableMapOf<BoneStatement, BoneStatement>()
    val loopIdentifier = IterativeLoopIdentifier(statementControlGraph)

    // Kotlin's first throws NoSuchElementException when no statement carries the ENTRY tag, so the
    // statement list must hold an entry statement before this task runs.
    statements.first { it.hasTag(ControlTags.ENTRY) }
      .let {
        loopHeaders += loopIdentifier.identifyLoopsIteratively(it)
        // This check skips walking every statement and map entry when trace logging is off.
        if (log.isTraceEnabled) {
          log.trace { "Loop headers:" }
          statements.asSequence()
            .filter { it.hasTag(ControlTags.LOOP_HEAD) }
            .forEach { log.trace { "${it.block?.index}: $it" } }

          // Each key is one distinct statement that lies inside a loop.
          log.trace { "# Loop members: " + loopHeaders.keys.size }
          log.trace { "Statement -> Loop Header: " }
          loopHeaders.entries
            .forEach { log.trace { "${it.key.block?.index}: ${it.key} -> ${it.value.block?.index}: ${it.value}" } }
        }

        log.trace { loopHeaders.values.size.toString() + " Loops identified" }
      }
  }
}
