package com.telralix.cat.bomxray.skeleton

import com.telralix.cat.bomxray.jackson.JacksonSerializable

data class MethodInvoke(val kind: InvokeKind, val signature: MethodSignature) : JacksonSerializable {
    override fun toString(): String = "$kind $signature"
}
