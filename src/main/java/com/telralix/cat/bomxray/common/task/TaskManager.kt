/*
 * Builds and runs a fixed pipeline. Each task is submitted to the executor and awaited before the
 * next one starts, so tasks never overlap, even on a thread pool.
 */
package com.telralix.cat.bomxray.common.task

import com.codahale.metrics.MetricRegistry
import mu.KotlinLogging
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Runs tasks one after the other, in the order they were added, on an executor. Every task sees
 * the same [TaskContext]: the given attributes and a new metric registry. The first failure stops
 * the run and is thrown on; the executor is shut down when the run ends.
 */
class TaskManager private constructor(
    private val executor: ExecutorService,
    private val attributes: TaskAttributes,
    private val tasks: List<Task>,
) {
    companion object {
        private val log = KotlinLogging.logger {}
    }

    fun run() {
        // A new metric registry for each run, shared by all of that run's tasks.
        val context = TaskContext(attributes, MetricRegistry())
        try {
            for (task in tasks) {
                log.trace { "Running ${task.javaClass.simpleName}" }
                try {
                    // get blocks until the task ends, which keeps the steps strictly in sequence.
                    executor.submit(Callable { task.run(context) }).get()
                } catch (e: ExecutionException) {
                    // Unwraps the executor's wrapper so callers see the task's own exception; the
                    // remaining tasks are skipped.
                    throw e.cause ?: e
                }
            }
        } finally {
            // The executor is shut down even when the caller supplied it, so a manager can run
            // only once; a second run's submit is rejected.
            executor.shutdown()
        }
    }

    class Builder {
        private var executorService: ExecutorService? = null
        private var taskAttributes = TaskAttributes()
        private val tasks = mutableListOf<Task>()

        fun executor(executor: ExecutorService): Builder = apply { executorService = executor }

        fun attributes(attributes: TaskAttributes): Builder = apply { taskAttributes = attributes }

        /**
         * Tasks run in the order they are added here.
         */
        fun task(task: Task): Builder = apply { tasks += task }

        /** Without an executor, the tasks run on a new single thread. */
        fun build(): TaskManager =
            TaskManager(executorService ?: Executors.newSingleThreadExecutor(), taskAttributes, tasks.toList())
    }
}
