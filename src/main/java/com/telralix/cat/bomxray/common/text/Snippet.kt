/*
 * Puts the text after a newline and drops its trailing whitespace.
 */
package com.telralix.cat.bomxray.common.text

/**
 * Formats a multi-line text to follow a log message: on its own lines, without trailing blanks.
 */
object Snippet {
    fun apply(text: Any): String = "\n" + text.toString().trimEnd()
}
