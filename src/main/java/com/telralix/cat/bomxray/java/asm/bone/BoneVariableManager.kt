/*
 * Hands out the variables of one method. Parameters are memoised by slot and locals by slot and
 * web, so repeated requests return the same object. Each call for a temporary makes a new numbered
 * one. For a memoised key, the first type passed wins, and later calls with another type get the
 * earlier variable.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.variable.BoneSymbol
import com.telralix.cat.bomxray.bone.variable.BoneVariable
import com.telralix.cat.bomxray.bone.variable.LocalVariable
import com.telralix.cat.bomxray.bone.variable.TemporaryVariable
import com.telralix.cat.bomxray.java.type.JavaType
import mu.KotlinLogging

/**
 * Creates the variables of one method: `this` and the parameters, one local per slot and web, and numbered
 * temporaries.
 *
 * @param isStatic
 *  Whether the method is static; otherwise slot 0 holds `this`
 */
class BoneVariableManager(private val isStatic: Boolean) {

    private val parameters = mutableMapOf<Int, LocalVariable>()

    private val locals = mutableMapOf<Pair<Int, Int>, LocalVariable>()

    /**
     * Never reset, so temporary names are unique within one manager.
     */
    private var temporaries = 0

    /**
     * The variable of the parameter in slot [index]: `this` for slot 0 of an instance method. One per slot.
     */
    fun createParameter(index: Int, type: JavaType): BoneVariable =
        parameters.getOrPut(index) {
            // In an instance method slot 0 is this, so no p0 exists. In a static method slot 0
            // becomes p0. Names follow the slot index the caller passes, so skipped slots leave
            // gaps, for example p0 and p2.
            val symbol =
                if (!isStatic && index == 0) BoneSymbol("this", BoneSymbol.Kind.THIS)
                else BoneSymbol("p$index", BoneSymbol.Kind.PARAM)
            LocalVariable(type, symbol, index).also { log.trace { "Created parameter: $it" } }
        }

    /**
     * The local variable of [web] in [slot], e.g. `v2_1` for the second web of slot 2. One per slot and web.
     */
    fun createLocal(slot: Int, web: Int, type: JavaType): BoneVariable =
        locals.getOrPut(slot to web) {
            // The variable keeps its slot as its index, so two webs of one slot share that index
            // but differ in name, for example v3_0 and v3_1.
            LocalVariable(type, BoneSymbol("v${slot}_$web", BoneSymbol.Kind.LOCAL), slot)
                .also { log.trace { "Created local: $it" } }
        }

    /**
     * A new temporary: `t0`, `t1`, … in order of creation.
     */
    fun createTemporary(type: JavaType): TemporaryVariable =
        TemporaryVariable(type, BoneSymbol("t${temporaries++}", BoneSymbol.Kind.TEMPORARY))
            .also { log.trace { "Created temporary: $it" } }

    companion object {
        private val log = KotlinLogging.logger {}
    }
}
