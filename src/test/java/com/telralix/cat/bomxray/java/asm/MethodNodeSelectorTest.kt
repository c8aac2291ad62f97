/*
 * Checks which methods MethodNodeSelector yields as includes and excludes change; names is a
 * lambda, so each call iterates the selector anew with its current sets.
 */
package com.telralix.cat.bomxray.java.asm

import com.telralix.cat.bomxray.fixtures.SkelSelect
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class MethodNodeSelectorTest {
    @Test
    fun `includes, else excludes, by name, abstract and native skipped`() {
        val selector = MethodNodeSelector(ClassNodeFactory().create(SkelSelect::class))
        val names = { selector.map { it.name } }

        // The two overloads of a both appear, in class order.
        assertEquals(listOf("<init>", "a", "a", "b", "c"), names())

        selector.excludes = setOf("a", "c")
        assertEquals(listOf("<init>", "b"), names())

        // includes win over excludes; abstract d is skipped even when included
        selector.includes = setOf("a", "d", "e")
        assertEquals(listOf("a", "a"), names())
    }
}
