/*
 * One check; it reports problems through its context instead of throwing.
 */
package com.telralix.cat.bomxray.common.rule

/**
 * A check run by a [RulesTask]; it reports what it finds wrong through [RuleContext.failure].
 */
interface Rule {
    fun apply(context: RuleContext)
}
