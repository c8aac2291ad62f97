package com.telralix.cat.bomxray.bone.graph

/** Control passes from the source to an exception handler's label, or to the exit, by a throw. */
class Throws : ControlFlowEdge()
