package com.telralix.cat.bomxray.java.asm.skeleton

/**
 * Base of the qualifier factories: names the set bits of an access word from a context's own table.
 */
abstract class QualifiersFactorySupport(private val codeNames: Map<Int, String>) {
    /**
     * One name per set bit, in the table's order.
     */
    protected fun flags(access: Int): MutableSet<String> =
        codeNames.filterKeys { (access and it) != 0 }.values.toCollection(LinkedHashSet())
}
