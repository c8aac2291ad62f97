/*
 * Pairs an invoke kind with the called signature and prints them as the kind followed by
 * Owner.name and the descriptor.
 */
package com.telralix.cat.bomxray.skeleton

data class MethodInvoke(val kind: InvokeKind, val signature: MethodSignature) {
    override fun toString(): String = "$kind $signature"
}
