/*
 * Fetches the graph from the context on each run and passes its node set and edge set through
 * record. The counters are added to, not set, so running the task twice against one registry
 * doubles every count.
 */
package com.telralix.cat.bomxray.graph.metrics

import com.codahale.metrics.MetricRegistry
import com.telralix.cat.bomxray.common.task.Task
import com.telralix.cat.bomxray.common.task.TaskContext
import com.telralix.cat.bomxray.graph.Graph
import mu.KotlinLogging

/**
 * Records the node and edge counts of a graph, in total and per class, in the run's metric
 * registry: `graph.nodes`, `graph.edges`, `graph.nodes.<Class>` and `graph.edges.<Class>`. The
 * graph is looked up by [graph] when the task runs.
 */
class CaptureBasicGraphMetricsTask(private val graph: (TaskContext) -> Graph<*, *>) : Task {

    companion object {
        private val log = KotlinLogging.logger {}
    }

    override fun run(context: TaskContext) {
        val graph = graph(context)
        val metrics = context.metrics
        record(metrics, "nodes", graph.nodes())
        record(metrics, "edges", graph.edges())
        log.debug { "Graph has ${graph.nodes().size} nodes and ${graph.edges().size} edges" }
    }

    private fun record(metrics: MetricRegistry, kind: String, elements: Set<Any>) {
        metrics.counter(MetricRegistry.name("graph", kind)).inc(elements.size.toLong())
        // Grouping is by simple name, so same-named classes in different packages share one
        // counter. For example, three nodes of class Foo add 3 to graph.nodes.Foo.
        elements.groupingBy { it.javaClass.simpleName }.eachCount().forEach { (type, count) ->
            metrics.counter(MetricRegistry.name("graph", kind, type)).inc(count.toLong())
        }
    }
}
