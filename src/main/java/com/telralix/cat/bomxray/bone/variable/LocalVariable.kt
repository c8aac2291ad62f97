package com.telralix.cat.bomxray.bone.variable

import com.telralix.cat.bomxray.skeleton.type.Type

/** A local of the method: `this`, a parameter or a local in slot [index]. */
class LocalVariable(type: Type, symbol: BoneSymbol, val index: Int) : BoneVariable(type, symbol)
