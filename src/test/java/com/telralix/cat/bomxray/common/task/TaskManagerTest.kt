/*
 * Checks that a task manager runs its tasks in builder order over one shared attribute store,
 * stops at the first exception and rethrows that same instance.
 */
package com.telralix.cat.bomxray.common.task

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class TaskManagerTest {

    private class Record(private val name: String, private val failure: Exception? = null) : Task {
        override fun run(context: TaskContext) {
            // Each task logs its name to the list held in the attributes before it may throw, so a
            // failing task still appears in the log.
            context.attributes.require<MutableList<String>>().add(name)
            failure?.let { throw it }
        }
    }

    @Test
    fun `tasks run in order on shared attributes, a failure is passed on and ends the run`() {
        val log = mutableListOf<String>()
        val attributes = TaskAttributes().apply { put<MutableList<String>>(log) }
        TaskManager.Builder().attributes(attributes)
            .task(Record("first")).task(Record("second")).task(Record("third"))
            .build().run()
        assertEquals(listOf("first", "second", "third"), log)

        log.clear()
        val failure = IllegalStateException("broken")
        val thrown = assertThrows<IllegalStateException> {
            TaskManager.Builder().attributes(attributes)
                .task(Record("first")).task(Record("failing", failure)).task(Record("never"))
                .build().run()
        }
        assertSame(failure, thrown)
        // The third task never runs, so its name is missing from the log.
        assertEquals(listOf("first", "failing"), log)
    }
}
