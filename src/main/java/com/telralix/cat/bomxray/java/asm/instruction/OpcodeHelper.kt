/*
 * Maps raw JVM opcodes, as numbered by ASM's Opcodes constants, onto the analysis model: the type
 * of value an instruction yields, its BoneOperator, its InvokeKind, and whether it is a return. It
 * also gives printable names, including one for the non-JVM pseudo opcode, and the slot width of
 * types and constant values. The mapping functions call error() on any opcode they do not list, so
 * callers must pass only opcodes of the expected family. isReturn and isReturnNonVoid answer false
 * instead of failing.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.expression.BoneOperator
import com.telralix.cat.bomxray.bone.expression.BoneOperators
import com.telralix.cat.bomxray.java.type.JavaBooleanType
import com.telralix.cat.bomxray.java.type.JavaByteType
import com.telralix.cat.bomxray.java.type.JavaCharType
import com.telralix.cat.bomxray.java.type.JavaDoubleType
import com.telralix.cat.bomxray.java.type.JavaFloatType
import com.telralix.cat.bomxray.java.type.JavaIntType
import com.telralix.cat.bomxray.java.type.JavaLongType
import com.telralix.cat.bomxray.java.type.JavaNullType
import com.telralix.cat.bomxray.java.type.JavaShortType
import com.telralix.cat.bomxray.java.type.JavaType
import com.telralix.cat.bomxray.java.type.JavaVoidType
import com.telralix.cat.bomxray.skeleton.InvokeKind
import com.telralix.cat.bomxray.skeleton.InvokeKinds
import com.telralix.cat.bomxray.skeleton.type.Type
import org.objectweb.asm.Opcodes.*
import org.objectweb.asm.util.Printer

object OpcodeHelper {

    const val PSEUDO_OPCODE_NAME = "PSEUDO"

    /**
     * Lies below the JVM opcode range, which starts at 0, so it cannot clash with a real opcode;
     * nameOf tests for it first, because indexing Printer.OPCODES with -1 would throw.
     */
    const val PSEUDO_OPCODE = -1

    /**
     * Looks the mnemonic up in ASM's Printer.OPCODES table, which is indexed by opcode; for
     * example, 96 gives "IADD".
     */
    fun nameOf(opcode: Int): String =
        if (opcode != PSEUDO_OPCODE) Printer.OPCODES[opcode] else PSEUDO_OPCODE_NAME

    /**
     * Pairs the name with the number for messages, for example "IADD:96" or "PSEUDO:-1".
     */
    fun describe(opcode: Int) = "${nameOf(opcode)}:$opcode"


    /**
     * Gives the type of the value an opcode pushes, or, for stores and typed returns, the type of
     * the value it consumes; opcodes that leave no value map to void. Reference opcodes such as
     * ALOAD, NEW, GETFIELD and the invokes are not listed, so they reach the error branch.
     */
    fun typeOf(opcode: Int): JavaType =
        when (opcode) {
            // void/no+value instructions
            NOP,
            IASTORE,
            LASTORE,
            FASTORE,
            DASTORE,
            AASTORE,
            BASTORE,
            CASTORE,
            SASTORE,
            POP,
            POP2,
            IFEQ,
            IFNE,
            IFLT,
            IFGE,
            IFGT,
            IFLE,
            IF_ICMPEQ,
            IF_ICMPNE,
            IF_ICMPLT,
            IF_ICMPGE,
            IF_ICMPGT,
            IF_ICMPLE,
            IF_ACMPEQ,
            IF_ACMPNE,
            GOTO,
            RET,
            TABLESWITCH,
            LOOKUPSWITCH,
            RETURN,
            PUTSTATIC,
            PUTFIELD,
            ATHROW,
            MONITORENTER,
            MONITOREXIT,
            IFNULL,
            IFNONNULL,
              -> JavaVoidType

            // Conversions into double are typed double, while conversions out of double are
            // grouped by their result: D2F under float, D2L under long and D2I under int.
            DCONST_0,
            DCONST_1,
            DLOAD,
            DALOAD,
            DSTORE,
            DADD,
            DSUB,
            DMUL,
            DDIV,
            DREM,
            DNEG,
            I2D,
            L2D,
            F2D,
            DRETURN,
              -> JavaDoubleType

            FCONST_0,
            FCONST_1,
            FCONST_2,
            FLOAD,
            FALOAD,
            FSTORE,
            FADD,
            FSUB,
            FMUL,
            FDIV,
            FREM,
            FNEG,
            I2F,
            L2F,
            D2F,
            FRETURN,
              -> JavaFloatType

            LCONST_0,
            LCONST_1,
            LLOAD,
            LALOAD,
            LSTORE,
            LADD,
            LSUB,
            LMUL,
            LDIV,
            LREM,
            LNEG,
            LSHL,
            LSHR,
            LUSHR,
            LAND,
            LOR,
            LXOR,
            I2L,
            F2L,
            D2L,
            LRETURN,
              -> JavaLongType

            // Compare opcodes such as LCMP and DCMPG land here, whatever their operand type,
            // because they push an int of -1, 0 or 1.
            ICONST_M1,
            ICONST_0,
            ICONST_1,
            ICONST_2,
            ICONST_3,
            ICONST_4,
            ICONST_5,
            BIPUSH,
            SIPUSH,
            ILOAD,
            IALOAD,
            ISTORE,
            IADD,
            ISUB,
            IMUL,
            IDIV,
            IREM,
            INEG,
            ISHL,
            ISHR,
            IUSHR,
            IAND,
            IOR,
            IXOR,
            L2I,
            F2I,
            D2I,
            LCMP,
            FCMPL,
            FCMPG,
            DCMPL,
            DCMPG,
            IRETURN,
            ARRAYLENGTH,
              -> JavaIntType

            // Narrow array loads and narrowing conversions keep their narrow type here, although
            // the JVM stack holds them as int.
            BALOAD,
            I2B,
              -> JavaByteType

            CALOAD,
            I2C,
              -> JavaCharType

            SALOAD,
            I2S,
            JSR,
              -> JavaShortType

            ACONST_NULL
            -> JavaNullType

            // Fails fast when an IINC reaches typing; the message says such instructions should
            // have been replaced earlier.
            IINC -> error("Unexpected IINC instruction; IINC instructions should be replaced")

            else -> error("Unable to determine type for opcode: ${describe(opcode)}")
        }


    /**
     * Counts the local or stack slots a type takes: 2 for long and double, 0 for void and 1 for
     * anything else.
     */
    fun sizeOfType(type: Type) =
        when (type) {
            // long and double occupy two slots
            is JavaLongType, is JavaDoubleType -> 2
            is JavaVoidType -> 0
            else -> 1
        }

    /**
     * Applies the same rule to a constant's runtime class: a boxed Long or Double gives 2, Unit
     * gives 0, and any other object, such as a String, gives 1.
     */
    fun sizeOfObject(value: Any) =
        when (value) {
            // long and double occupy two slots
            is Long, is Double -> 2
            is Unit -> 0
            else -> 1
        }


    /**
     * Decodes the NEWARRAY type-code operand, given as ASM's T_* constants, into a primitive
     * element type; only the eight primitive codes are accepted.
     */
    fun arrayElementTypeOf(typeCode: Int): JavaType {
        return when (typeCode) {
            T_BOOLEAN -> JavaBooleanType
            T_CHAR -> JavaCharType
            T_FLOAT -> JavaFloatType
            T_DOUBLE -> JavaDoubleType
            T_BYTE -> JavaByteType
            T_SHORT -> JavaShortType
            T_INT -> JavaIntType
            T_LONG -> JavaLongType
            else -> error("Unable to determine element-type for array type-code: $typeCode")
        }
    }

    /**
     * The int, long, float and double forms of one operation share an operator, so the operand
     * type has to be taken from typeOf.
     */
    fun operatorOf(opcode: Int): BoneOperator =
        when (opcode) {
            IADD,
            LADD,
            FADD,
            DADD,
                -> BoneOperators.ADDITION


            ISUB,
            LSUB,
            FSUB,
            DSUB,
                -> BoneOperators.SUBTRACTION


            IMUL,
            LMUL,
            FMUL,
            DMUL,
                -> BoneOperators.MULTIPLY


            IDIV,
            LDIV,
            FDIV,
            DDIV,
                -> BoneOperators.DIVISION

            IREM,
            LREM,
            FREM,
            DREM,
                -> BoneOperators.REMAINDER


            INEG,
            LNEG,
            FNEG,
            DNEG,
                -> BoneOperators.UNARY_MINUS


            ISHL,
            LSHL,
                -> BoneOperators.SIGNED_LEFT_SHIFT


            ISHR,
            LSHR,
                -> BoneOperators.SIGNED_RIGHT_SHIFT


            IUSHR,
            LUSHR,
                -> BoneOperators.UNSIGNED_RIGHT_SHIFT


            IAND,
            LAND,
                -> BoneOperators.BITWISE_AND


            IOR,
            LOR,
                -> BoneOperators.BITWISE_INCLUSIVE_OR


            IXOR,
            LXOR,
                -> BoneOperators.BITWISE_EXCLUSIVE_OR





            LCMP,
                -> BoneOperators.COMPARE

            // Float and double compares are split by their NaN result: when either operand is NaN,
            // the L forms push -1 and the G forms push 1.
            FCMPL,
            DCMPL,
                -> BoneOperators.COMPARE_L


            FCMPG,
            DCMPG,
                -> BoneOperators.COMPARE_G


            // One-operand branches compare against zero or null; for example, IFNULL and IFEQ both
            // become EQUAL_TO, the same as the two-operand forms.
            IF_ICMPEQ,
            IF_ACMPEQ,
            IFNULL,
            IFEQ,
                -> BoneOperators.EQUAL_TO


            IF_ICMPNE,
            IF_ACMPNE,
            IFNONNULL,
            IFNE,
                -> BoneOperators.NOT_EQUAL_TO


            IF_ICMPLT,
            IFLT,
                -> BoneOperators.LESS_THAN


            IF_ICMPGE,
            IFGE,
                -> BoneOperators.GREATER_THAN_OR_EQUALS


            IF_ICMPGT,
            IFGT,
                -> BoneOperators.GREATER_THAN


            IF_ICMPLE,
            IFLE,
                -> BoneOperators.LESS_THAN_OR_EQUALS


            INVOKEVIRTUAL
            -> BoneOperators.INVOKE_VIRTUAL


            INVOKESPECIAL
            -> BoneOperators.INVOKE_SPECIAL


            INVOKESTATIC
            -> BoneOperators.INVOKE_STATIC


            INVOKEINTERFACE
            -> BoneOperators.INVOKE_INTERFACE


            INVOKEDYNAMIC
            -> BoneOperators.INVOKE_DYNAMIC


            else -> {
                error("Unable to determine operator for opcode: ${describe(opcode)}")
            }
        }


    /**
     * True for all six return opcodes, including void RETURN; ATHROW and any other opcode give
     * false.
     */
    fun isReturn(opcode: Int) =
        when (opcode) {
            IRETURN,
            LRETURN,
            FRETURN,
            DRETURN,
            ARETURN,

            RETURN
            -> true
            else -> false
        }


    /**
     * Same as isReturn but without RETURN, so it is true only when a value goes back to the
     * caller.
     */
    fun isReturnNonVoid(opcode: Int) =
        when (opcode) {
            IRETURN,
            LRETURN,
            FRETURN,
            DRETURN,
            ARETURN
            -> true
            else -> false
        }


    /** ILOAD to ALOAD: a load from a local slot. */
    fun isLoad(opcode: Int) = opcode in ILOAD..ALOAD

    /** ISTORE to ASTORE: a store to a local slot. */
    fun isStore(opcode: Int) = opcode in ISTORE..ASTORE


    /**
     * The error message uses nameOf alone, so the opcode number is not shown.
     */
    fun invokeKindOf(opcode: Int): InvokeKind =
        when (opcode) {
            INVOKEVIRTUAL -> InvokeKinds.VIRTUAL_KIND
            INVOKESPECIAL -> InvokeKinds.SPECIAL_KIND
            INVOKESTATIC -> InvokeKinds.STATIC_KIND
            INVOKEINTERFACE -> InvokeKinds.INTERFACE_KIND
            INVOKEDYNAMIC -> InvokeKinds.DYNAMIC_KIND
            else ->
                error("Unable to determine invoke-kind for opcode: ${nameOf(opcode)}")
        }
}
