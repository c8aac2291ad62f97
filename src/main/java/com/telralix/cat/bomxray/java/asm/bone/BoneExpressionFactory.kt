/*
 * Builds one expression object per bytecode instruction. The caller passes the instruction node
 * together with the operand values it has taken from the stack, and gets back an
 * OperationExpression, FieldExpression or StandardInvokeExpression whose type comes from the
 * instruction's descriptor. Owner, field and method names and descriptors are made by the injected
 * factories. No state is kept between calls, so one instance serves every method.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.expression.BoneExpression
import com.telralix.cat.bomxray.bone.expression.BoneOperators
import com.telralix.cat.bomxray.bone.expression.FieldExpression
import com.telralix.cat.bomxray.bone.expression.OperationExpression
import com.telralix.cat.bomxray.bone.expression.StandardInvokeExpression
import com.telralix.cat.bomxray.bone.value.BoneValue
import com.telralix.cat.bomxray.bone.value.ReferenceValue
import com.telralix.cat.bomxray.java.asm.instruction.OpcodeHelper
import com.telralix.cat.bomxray.java.asm.skeleton.FieldDescriptorFactory
import com.telralix.cat.bomxray.java.asm.skeleton.FieldNameFactory
import com.telralix.cat.bomxray.java.asm.skeleton.JavaTypeFactory
import com.telralix.cat.bomxray.java.asm.skeleton.MethodDescriptorFactory
import com.telralix.cat.bomxray.java.asm.skeleton.MethodNameFactory
import com.telralix.cat.bomxray.java.type.JavaArrayType
import com.telralix.cat.bomxray.java.type.JavaBooleanType
import com.telralix.cat.bomxray.java.type.JavaIntType
import com.telralix.cat.bomxray.java.type.JavaType
import com.telralix.cat.bomxray.skeleton.ClassName
import com.telralix.cat.bomxray.skeleton.ClassNameFactory
import com.telralix.cat.bomxray.skeleton.FieldSignature
import com.telralix.cat.bomxray.skeleton.MethodInvoke
import com.telralix.cat.bomxray.skeleton.MethodSignature
import com.telralix.cat.bomxray.skeleton.Qualifiers
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type
import org.objectweb.asm.tree.FieldInsnNode
import org.objectweb.asm.tree.IntInsnNode
import org.objectweb.asm.tree.MethodInsnNode
import org.objectweb.asm.tree.MultiANewArrayInsnNode
import org.objectweb.asm.tree.TypeInsnNode
import org.springframework.stereotype.Component

/**
 * Creates the [BoneExpression]s of a method body from its instructions.
 *
 * Where an instruction has no operand of its own (`new`, a static field, a static call) the class it names is the
 * operand, as a [ReferenceValue], so every expression holds at least one value.
 */
@Component
class BoneExpressionFactory(
    private val typeFactory: JavaTypeFactory,
    private val classNameFactory: ClassNameFactory,
    private val fieldNameFactory: FieldNameFactory,
    private val fieldDescriptorFactory: FieldDescriptorFactory,
    private val methodNameFactory: MethodNameFactory,
    private val methodDescriptorFactory: MethodDescriptorFactory,
) {

    /**
     * The field of [objectref]; also the target of a PUTFIELD.
     */
    fun getField(instruction: FieldInsnNode, objectref: BoneValue): FieldExpression =
        FieldExpression(
            typeFactory.create(Type.getType(instruction.desc)),
            BoneOperators.GET_FIELD,
            fieldSignatureOf(instruction, Qualifiers.empty()),
            listOf(objectref),
        )

    /**
     * The static field; also the target of a PUTSTATIC.
     */
    fun getStatic(instruction: FieldInsnNode): FieldExpression =
        FieldExpression(
            typeFactory.create(Type.getType(instruction.desc)),
            BoneOperators.GET_STATIC,
            fieldSignatureOf(instruction, Qualifiers.of("static")),
            listOf(referenceOf(classNameFactory.create(instruction.owner))),
        )

    /**
     * NEW carries an internal class name such as java/lang/String, which Type.getObjectType turns
     * into a type. That one type is both the result type and the single ReferenceValue operand.
     */
    fun newInstance(instruction: TypeInsnNode): BoneExpression {
        val type = typeFactory.create(Type.getObjectType(instruction.desc))
        return OperationExpression(type, BoneOperators.NEW, listOf(ReferenceValue(type)))
    }

    /**
     * Every negation maps to UNARY_MINUS, so no opcode is needed. The result takes the type the
     * caller passes, and the operand is kept as given.
     */
    fun negate(type: JavaType, value: BoneValue): BoneExpression =
        OperationExpression(type, BoneOperators.UNARY_MINUS, listOf(value))

    /**
     * Primitive conversion of [value] to [type].
     */
    fun cast(value: BoneValue, type: JavaType): BoneExpression =
        OperationExpression(type, BoneOperators.CAST, listOf(value))

    /**
     * CHECKCAST of [value] to the class of the instruction.
     */
    fun cast(instruction: TypeInsnNode, value: BoneValue): BoneExpression =
        cast(value, typeFactory.create(Type.getObjectType(instruction.desc)))

    /**
     * The operator of [opcode] applied to [value1] and [value2]; for a single-operand branch the second operand is the
     * zero or null it compares with.
     */
    fun binary(type: JavaType, opcode: Int, value1: BoneValue, value2: BoneValue): BoneExpression =
        OperationExpression(type, OpcodeHelper.operatorOf(opcode), listOf(value1, value2))

    /**
     * NEWARRAY's operand is an array type code, not a descriptor, so OpcodeHelper maps it to the
     * element type. The result is always a one-dimensional array whose only operand is the count.
     */
    fun newPrimitiveArray(instruction: IntInsnNode, count: BoneValue): BoneExpression =
        OperationExpression(
            JavaArrayType(OpcodeHelper.arrayElementTypeOf(instruction.operand), 1),
            BoneOperators.NEW_ARRAY,
            listOf(count),
        )

    fun newReferenceArray(instruction: TypeInsnNode, count: BoneValue): BoneExpression =
        OperationExpression(
            typeFactory.create(Type.getType("[" + Type.getObjectType(instruction.desc).descriptor)),
            BoneOperators.NEW_ARRAY,
            listOf(count),
        )

    /**
     * A MULTIANEWARRAY, one count per dimension created.
     */
    fun multiAnewArray(instruction: MultiANewArrayInsnNode, dimensions: List<BoneValue>): BoneExpression =
        OperationExpression(typeFactory.create(Type.getType(instruction.desc)), BoneOperators.NEW_ARRAY, dimensions)

    /**
     * The result is always int, whatever the element type of the array.
     */
    fun arrayLength(arrayref: BoneValue): BoneExpression =
        OperationExpression(JavaIntType, BoneOperators.ARRAY_LENGTH, listOf(arrayref))

    /**
     * The result type comes from the caller, not from arrayref. The operands follow stack order:
     * the array first, then the index.
     */
    fun arrayLoad(type: JavaType, arrayref: BoneValue, index: BoneValue): BoneExpression =
        OperationExpression(type, BoneOperators.ARRAY_LOAD, listOf(arrayref, index))

    /**
     * [value] `instanceof` the class of the instruction, which is the second operand.
     */
    fun instanceOf(instruction: TypeInsnNode, value: BoneValue): BoneExpression =
        OperationExpression(
            JavaBooleanType,
            BoneOperators.INSTANCE_OF,
            listOf(value, ReferenceValue(typeFactory.create(Type.getObjectType(instruction.desc)))),
        )

    /**
     * The call of the instruction. [values] are its operands as on the stack: the receiver first, unless the call is
     * static, then the arguments.
     */
    fun invoke(instruction: MethodInsnNode, values: List<BoneValue>): BoneValue {
        // The owner is resolved once and used twice: in the signature, and as the receiver of a
        // static call.
        val owner = classNameFactory.create(instruction.owner)
        // The qualifiers of the signature stay empty here. The kind of call is taken from the
        // opcode by invokeKindOf.
        val invoke = MethodInvoke(
            OpcodeHelper.invokeKindOf(instruction.opcode),
            MethodSignature(
                owner,
                methodNameFactory.create(instruction.name),
                methodDescriptorFactory.create(instruction.desc),
                Qualifiers.empty(),
            ),
        )
        // The return type is the part of the descriptor after the closing parenthesis. For
        // example, (ILjava/lang/String;)Z gives boolean, and a trailing V gives void.
        val type = typeFactory.create(Type.getReturnType(instruction.desc))
        val operator = OpcodeHelper.operatorOf(instruction.opcode)

        // A static call takes no receiver from the stack, so the owner class becomes the receiver
        // and every value is an argument. For INVOKESTATIC with (II)V, values holds the two ints.
        return if (instruction.opcode == Opcodes.INVOKESTATIC) {
            StandardInvokeExpression(type, operator, referenceOf(owner), invoke, values)
        } else {
            // Otherwise the first value is the receiver and the rest are the arguments. For
            // INVOKEVIRTUAL with (I)V, values holds the receiver and then the int. An empty list
            // makes first() throw NoSuchElementException.
            StandardInvokeExpression(type, operator, values.first(), invoke, values.drop(1))
        }
    }

    /**
     * A static call of [invoke], as an `invokedynamic` is turned into; [values] are its arguments.
     */
    fun invoke(invoke: MethodInvoke, values: List<BoneValue>): BoneValue {
        // Unlike the instruction overload, this takes its type from the descriptor's returns. The
        // receiver is always the owner class, as for a static call.
        val signature = invoke.signature
        return StandardInvokeExpression(
            signature.descriptor.returns,
            BoneOperators.INVOKE_DYNAMIC,
            referenceOf(signature.owner),
            invoke,
            values,
        )
    }

    /**
     * Shared by getField and getStatic, which differ only in the qualifiers they pass.
     */
    private fun fieldSignatureOf(instruction: FieldInsnNode, qualifiers: Qualifiers): FieldSignature =
        FieldSignature(
            classNameFactory.create(instruction.owner),
            fieldNameFactory.create(instruction.name),
            fieldDescriptorFactory.create(instruction.desc),
            qualifiers,
        )

    /**
     * Wraps a class as a value typed by that class. This gives static field reads and static calls
     * their one operand.
     */
    private fun referenceOf(className: ClassName): ReferenceValue = ReferenceValue(typeFactory.create(className))
}
