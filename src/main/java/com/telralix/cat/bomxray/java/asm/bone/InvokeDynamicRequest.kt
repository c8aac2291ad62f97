package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.value.BoneValue
import com.telralix.cat.bomxray.java.asm.instruction.NaryOperationFrameValue
import com.telralix.cat.bomxray.skeleton.MethodDescriptor
import com.telralix.cat.bomxray.skeleton.MethodHandle
import com.telralix.cat.bomxray.skeleton.MethodName

/**
 * An [InvokeDynamicRequest] holds everything known about an `invokedynamic` call: the operation,
 * the method name and descriptor, the bootstrap handle, its arguments and the values passed.
 */
data class InvokeDynamicRequest(
    val operation: NaryOperationFrameValue,
    val name: MethodName,
    val descriptor: MethodDescriptor,
    val bootstrap: MethodHandle,
    val arguments: List<Any>,
    val values: List<BoneValue>,
) {
    /** The label of the [operation]. */
    val label: BoneLabel = operation.label
}
