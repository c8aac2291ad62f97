/*
 * Checks that a rules task keeps running rules after failures and then throws one exception
 * listing every failure in rule order, each under its rule's object name.
 */
package com.telralix.cat.bomxray.common.rule

import com.telralix.cat.bomxray.common.task.TaskAttributes
import com.telralix.cat.bomxray.common.task.TaskManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class RulesTaskTest {

    private object FailsTwice : Rule {
        override fun apply(context: RuleContext) {
            context.failure("one")
            context.failure("two")
        }
    }

    private object Passes : Rule {
        override fun apply(context: RuleContext) = Unit
    }

    private object FailsOnce : Rule {
        override fun apply(context: RuleContext) = context.failure("three")
    }

    @Test
    fun `every rule runs and all failures are thrown together`() {
        val task = RulesTask(listOf(FailsTwice, Passes, FailsOnce)) { }
        val thrown = assertThrows<RuleViolationException> {
            // The violation comes out of TaskManager.run, so the manager passes task exceptions on
            // to its caller.
            TaskManager.Builder().attributes(TaskAttributes()).task(task).build().run()
        }
        assertEquals(
            listOf(
                RuleFailure("FailsTwice", "one"),
                RuleFailure("FailsTwice", "two"),
                RuleFailure("FailsOnce", "three"),
            ),
            thrown.failures
        )
    }
}
