package com.telralix.cat.bomxray.bone.graph

/** Control passes from the source to the target. */
class Control : ControlFlowEdge()
