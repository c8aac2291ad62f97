package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.java.type.JavaType
import org.objectweb.asm.tree.AbstractInsnNode

/**
 * A frame value produced by an instruction. Its operand values are the var [values], which each
 * subclass implements, so setValues is that property's setter.
 */
abstract class OperationFrameValue(
        val instruction: AbstractInsnNode,
        val label: BoneLabel,
        override val type: JavaType,
) : WrappedFrameValue() {

    abstract var values: List<FrameValue>

    /**
     * The result's slot width: 2 for long or double, 0 for void, 1 otherwise; subclasses may
     * override.
     */
    override fun getSize(): Int = OpcodeHelper.sizeOfType(type)


    override val slot = Instruction.slotOf(instruction)
}
