/*
 * One pipeline step; it reads and writes shared state through the context.
 */
package com.telralix.cat.bomxray.common.task

/**
 * A step of a pipeline run by a [TaskManager].
 */
interface Task {
    fun run(context: TaskContext)
}
