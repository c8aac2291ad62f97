package com.telralix.cat.bomxray.java.asm.instruction

import org.objectweb.asm.tree.AbstractInsnNode

/**
 * Thrown for an instruction that an operation of the given kind cannot handle.
 */
class UnsupportedInstructionException(
    val kind: OperationKind,
    val instruction: AbstractInsnNode,
    val description: String,
) : RuntimeException("Unsupported ${kind.description} instruction: $description")
