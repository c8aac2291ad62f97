/*
 * A call expression. The receiver and the invoked method are held apart from the argument list, so
 * the arity counts only the arguments and never the receiver. A static call also keeps a receiver
 * value, of the owner's type.
 */
package com.telralix.cat.bomxray.bone.expression

import com.telralix.cat.bomxray.bone.value.BoneValue
import com.telralix.cat.bomxray.skeleton.MethodInvoke
import com.telralix.cat.bomxray.skeleton.type.Type

/**
 * A method call: [invoke] names the method, [receiver] is the object called (for a static call, a
 * value of the owner's type) and [values] are the arguments alone, in parameter order. [type] is the
 * return type.
 */
class StandardInvokeExpression(
    type: Type,
    operator: BoneOperator,
    val receiver: BoneValue,
    val invoke: MethodInvoke,
    values: List<BoneValue>,
) : BoneExpression(type, operator, values) {
    /**
     * Prints the operator, the receiver in parentheses, a dot and the called method's name, the
     * arguments in parentheses, and finally the return type's name.
     */
    override fun toString(): String = "$operator($receiver).${invoke.signature.name}${values.joinToString(", ", "(", ")")}: ${type.name}"
}
