package com.telralix.cat.bomxray.java.asm.instruction

/**
 * Every LocationInstruction not tagged dead end needs an outgoing ControlFlowEdge to an Instruction or
 * to the exit sentinel. A line number only marks where a line starts, so control must pass it on.
 */
internal object OutgoingControlFlowForLocationInstruction : OutgoingControlFlowRule(LocationInstruction::class)
