package com.telralix.cat.bomxray.bone.variable

import com.telralix.cat.bomxray.skeleton.type.Type

/** A variable the bone graph introduces, e.g. to hold values that merge. */
class TemporaryVariable(type: Type, symbol: BoneSymbol) : BoneVariable(type, symbol)
