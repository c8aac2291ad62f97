/*
 * Builds bone method bodies with verification on and checks that sound fixtures pass, then breaks
 * a built graph by hand and runs BoneGraphVerificationTask on it to see which rules it names. The
 * context's BoneGraphFactory bean has verify set once when the context is created, so every bodyOf
 * in this class verifies its graph as it builds it.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.codahale.metrics.MetricRegistry
import com.telralix.cat.bomxray.bone.graph.Control
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.bone.statement.IfStatement
import com.telralix.cat.bomxray.bone.statement.ReturnStatement
import com.telralix.cat.bomxray.common.rule.RuleViolationException
import com.telralix.cat.bomxray.common.task.TaskAttributes
import com.telralix.cat.bomxray.common.task.TaskContext
import com.telralix.cat.bomxray.fixtures.BoneBody
import com.telralix.cat.bomxray.fixtures.BoneLoops
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows
import org.springframework.context.annotation.AnnotationConfigApplicationContext

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class BoneGraphVerificationTaskTest {
    private val context = AnnotationConfigApplicationContext("com.telralix.cat.bomxray").apply {
        getBean(BoneGraphFactory::class.java).verify = true
    }

    @AfterAll
    fun close() = context.close()

    /** The names of the rules that the graph breaks. */
    private fun brokenRules(graph: MutableGraph<NodeEntity, EdgeEntity>): Set<String> {
        val attributes = TaskAttributes().apply { put<MutableGraph<NodeEntity, EdgeEntity>>(graph) }
        val exception = assertThrows<RuleViolationException> {
            // The run must throw RuleViolationException, whose failures list each broken rule.
            BoneGraphVerificationTask().run(TaskContext(attributes, MetricRegistry()))
        }
        // Only rule names are kept, so a rule that fails several times counts once.
        return exception.failures.map { it.rule }.toSet()
    }

    @Test
    fun `sound methods pass with verification on`() {
        for (klass in listOf(BoneBody::class.java, BoneLoops::class.java)) {
            // declaredMethods lists no constructors, so <init> is added by name; the test passes
            // when no build throws.
            for (method in klass.declaredMethods.map { it.name } + "<init>") {
                context.bodyOf(klass, method)
            }
        }
    }

    @Test
    fun `a broken bone graph is reported naming the rule`() {
        val small = context.bodyOf(BoneBody::class.java, "small")
        val graph = small.graph
        val returned = small.statements.last() as ReturnStatement
        // Other edges may join the return and the exit, so only the Control one is removed.
        graph.removeEdge(graph.edgesConnecting(returned, SentinelLabel.EXIT_LABEL).single { it is Control })
        // The return is its block's tail, so it also lost its one control edge to a label.
        assertEquals(setOf("ReturnStatementConnectedByControlToSentinelExit", "ControlFlowFromTailStatementToBoneLabel"),
            brokenRules(graph))

        // A self-loop, and an if that lost its jump to the second return.
        val other = context.bodyOf(BoneBody::class.java, "small")
        other.graph.addEdge(other.statements[0], other.statements[0], Control())
        val condition = other.statements.single { it is IfStatement }
        // single requires exactly one edge between the if and the last return.
        other.graph.removeEdge(other.graph.edgesConnecting(condition, other.statements.last()).single())
        assertEquals(setOf("NoSelfLoops", "IfStatementsHaveTwoControlStatementSuccessors"), brokenRules(other.graph))
    }
}
