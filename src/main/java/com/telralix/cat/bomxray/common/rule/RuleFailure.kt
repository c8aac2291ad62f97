/*
 * Pairs a message with its rule's name and prints as `Rule: message`.
 */
package com.telralix.cat.bomxray.common.rule

/** A failure recorded by the rule named [rule]. */
data class RuleFailure(val rule: String, val message: String) {
    override fun toString(): String = "$rule: $message"
}
