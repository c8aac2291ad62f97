/*
 * Contract for converting an ASM Handle into a MemberHandle whose two type arguments are
 * star-projected.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.MemberHandle
import org.objectweb.asm.Handle

@Suppress("UPPER_BOUND_VIOLATED")
interface MemberHandleFactory {
    fun create(handle: Handle): MemberHandle<*, *>
}
