package com.telralix.cat.bomxray.common.rule

/**
 * Thrown by a [RulesTask] when its rules recorded failures; lists every one.
 */
class RuleViolationException(val failures: List<RuleFailure>) :
    RuntimeException("${failures.size} rule failure(s):\n" + failures.joinToString("\n"))
