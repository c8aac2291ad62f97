/*
 * Maps this project's level names onto SLF4J levels, so a caller can pick one at run time, then
 * check it or log with it.
 */
package com.telralix.cat.bomxray.common.log

import org.slf4j.Logger

/**
 * A log level that can be chosen at run time.
 */
enum class Level(private val level: org.slf4j.event.Level) {
    ERROR(org.slf4j.event.Level.ERROR),
    WARN(org.slf4j.event.Level.WARN),
    INFO(org.slf4j.event.Level.INFO),
    DEBUG(org.slf4j.event.Level.DEBUG),
    TRACE(org.slf4j.event.Level.TRACE);

    fun isEnabled(logger: Logger): Boolean = logger.isEnabledForLevel(level)

    fun log(logger: Logger, message: String) {
        // Uses SLF4J's fluent API, which takes the level as a value.
        logger.atLevel(level).log(message)
    }
}
