/*
 * Collects one rule's failures and stamps each with that rule's name.
 */
package com.telralix.cat.bomxray.common.rule

import com.telralix.cat.bomxray.common.task.TaskAttributes

/**
 * What one [Rule] sees while it runs: the task's attributes, and a place to record failures.
 */
class RuleContext(val attributes: TaskAttributes, private val rule: String) {

    private val recorded = mutableListOf<RuleFailure>()

    /**
     * Exposes the live list read-only, so failures recorded later show up in it.
     */
    val failures: List<RuleFailure>
        get() = recorded

    /** Record a failure and carry on; the rule may go on checking. */
    fun failure(message: String) {
        recorded += RuleFailure(rule, message)
    }
}
