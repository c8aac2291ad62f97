/*
 * A task that runs every rule to the end before failing, so one run reports all failures together.
 */
package com.telralix.cat.bomxray.common.rule

import com.telralix.cat.bomxray.common.task.Task
import com.telralix.cat.bomxray.common.task.TaskContext

/**
 * Checks [requirements] (which throw when something the rules need is missing), then applies every
 * rule in list order. If any rule recorded a failure, throws one [RuleViolationException] listing
 * each failure with its rule's name.
 */
open class RulesTask(
    private val rules: List<Rule>,
    private val requirements: (TaskContext) -> Unit,
) : Task {

    override fun run(context: TaskContext) {
        requirements(context)
        // Each rule gets a fresh context named after its class's simple name, so two rules of one
        // class share a name in the report.
        val failures = rules.flatMap { rule ->
            RuleContext(context.attributes, rule.javaClass.simpleName)
                .also { rule.apply(it) }
                .failures
        }
        if (failures.isNotEmpty()) {
            throw RuleViolationException(failures)
        }
    }
}
