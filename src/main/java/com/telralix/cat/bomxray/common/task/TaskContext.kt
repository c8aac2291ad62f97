package com.telralix.cat.bomxray.common.task

import com.codahale.metrics.MetricRegistry

/**
 * What the tasks of one run share: the attributes and the run's metric registry.
 */
class TaskContext(val attributes: TaskAttributes, val metrics: MetricRegistry)
