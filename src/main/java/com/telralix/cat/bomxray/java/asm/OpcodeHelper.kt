/*
 * Maps raw JVM opcodes, as ASM's Opcodes constants, to printable names, value types, operand-stack
 * slot sizes, array element types and invoke kinds. It is a stateless object, so any caller can
 * use its functions in any order. The PSEUDO_OPCODE sentinel lets instructions with no real opcode
 * still be named and described. The type and kind lookups throw IllegalStateException for opcodes
 * they do not list, so callers must pass only opcodes a given function handles.
 */
package com.telralix.cat.bomxray.java.asm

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
import org.objectweb.asm.Opcodes
import org.objectweb.asm.util.Printer

object OpcodeHelper {
    /**
     * Sentinel for an instruction with no real opcode; -1 is not a valid index into
     * Printer.OPCODES, so nameOf has to test for it before indexing.
     */
    const val PSEUDO_OPCODE = -1

    const val PSEUDO_OPCODE_NAME = "PSEUDO"

    fun nameOf(opcode: Int): String {
        // Printer.OPCODES is indexed by the opcode value, for example 0 gives "NOP". Any other
        // negative or out-of-range value throws an index exception here.
        return if (opcode != PSEUDO_OPCODE) Printer.OPCODES[opcode] else PSEUDO_OPCODE_NAME
    }

    fun describe(opcode: Int): String {
        // Joins the name and number for messages: 96 gives "IADD:96" and -1 gives "PSEUDO:-1".
        return nameOf(opcode) + ":" + opcode
    }

    /**
     * Returns the type of value the opcode pushes, stores to a local or returns. Array stores,
     * branches, field puts and other opcodes with no typed result map to void. Narrowing
     * conversions and byte, char and short array loads map to their narrow types rather than int.
     * Opcodes not listed, such as ALOAD or the invokes, reach the else branch and throw.
     */
    fun typeOf(opcode: Int): JavaType {
        return when (opcode) {
            Opcodes.NOP,
            Opcodes.IASTORE, Opcodes.LASTORE, Opcodes.FASTORE, Opcodes.DASTORE, Opcodes.AASTORE, Opcodes.BASTORE, Opcodes.CASTORE, Opcodes.SASTORE,
            Opcodes.POP, Opcodes.POP2,
            Opcodes.IFEQ, Opcodes.IFNE, Opcodes.IFLT, Opcodes.IFGE, Opcodes.IFGT, Opcodes.IFLE,
            Opcodes.IF_ICMPEQ, Opcodes.IF_ICMPNE, Opcodes.IF_ICMPLT, Opcodes.IF_ICMPGE, Opcodes.IF_ICMPGT, Opcodes.IF_ICMPLE, Opcodes.IF_ACMPEQ, Opcodes.IF_ACMPNE, Opcodes.GOTO, Opcodes.RET,
            Opcodes.TABLESWITCH, Opcodes.LOOKUPSWITCH,
            Opcodes.RETURN,
            Opcodes.PUTSTATIC, Opcodes.PUTFIELD,
            Opcodes.ATHROW,
            Opcodes.MONITORENTER, Opcodes.MONITOREXIT,
            Opcodes.IFNULL, Opcodes.IFNONNULL
                -> JavaVoidType

            Opcodes.ACONST_NULL
                -> JavaNullType

            Opcodes.ICONST_M1, Opcodes.ICONST_0, Opcodes.ICONST_1, Opcodes.ICONST_2, Opcodes.ICONST_3, Opcodes.ICONST_4, Opcodes.ICONST_5,
            Opcodes.BIPUSH, Opcodes.SIPUSH,
            Opcodes.ILOAD, Opcodes.IALOAD, Opcodes.ISTORE,
            Opcodes.IADD, Opcodes.ISUB, Opcodes.IMUL, Opcodes.IDIV, Opcodes.IREM, Opcodes.INEG, Opcodes.ISHL, Opcodes.ISHR, Opcodes.IUSHR, Opcodes.IAND, Opcodes.IOR, Opcodes.IXOR,
            Opcodes.L2I, Opcodes.F2I, Opcodes.D2I,
            Opcodes.LCMP, Opcodes.FCMPL, Opcodes.FCMPG, Opcodes.DCMPL, Opcodes.DCMPG,
            Opcodes.IRETURN,
            Opcodes.NEWARRAY,
            Opcodes.ARRAYLENGTH
                -> JavaIntType

            Opcodes.LCONST_0, Opcodes.LCONST_1,
            Opcodes.LLOAD, Opcodes.LALOAD, Opcodes.LSTORE,
            Opcodes.LADD, Opcodes.LSUB, Opcodes.LMUL, Opcodes.LDIV, Opcodes.LREM, Opcodes.LNEG, Opcodes.LSHL, Opcodes.LSHR, Opcodes.LUSHR, Opcodes.LAND, Opcodes.LOR, Opcodes.LXOR,
            Opcodes.I2L, Opcodes.F2L, Opcodes.D2L,
            Opcodes.LRETURN
                -> JavaLongType

            Opcodes.FCONST_0, Opcodes.FCONST_1, Opcodes.FCONST_2,
            Opcodes.FLOAD, Opcodes.FALOAD, Opcodes.FSTORE,
            Opcodes.FADD, Opcodes.FSUB, Opcodes.FMUL, Opcodes.FDIV, Opcodes.FREM, Opcodes.FNEG,
            Opcodes.I2F, Opcodes.L2F, Opcodes.D2F,
            Opcodes.FRETURN
                -> JavaFloatType

            Opcodes.DCONST_0, Opcodes.DCONST_1,
            Opcodes.DLOAD, Opcodes.DALOAD, Opcodes.DSTORE,
            Opcodes.DADD, Opcodes.DSUB, Opcodes.DMUL, Opcodes.DDIV, Opcodes.DREM, Opcodes.DNEG,
            Opcodes.I2D, Opcodes.L2D, Opcodes.F2D,
            Opcodes.DRETURN
                -> JavaDoubleType

            Opcodes.BALOAD, Opcodes.I2B
                -> JavaByteType

            Opcodes.CALOAD, Opcodes.I2C
                -> JavaCharType

            Opcodes.SALOAD, Opcodes.I2S,
            Opcodes.JSR
                -> JavaShortType

            // IINC changes a local in place and produces no stack value, so it is expected to have
            // been rewritten before typing reaches it.
            Opcodes.IINC
                -> throw IllegalStateException("Unexpected IINC instruction; IINC instructions should be replaced")

            else
                -> throw IllegalStateException("Unable to determine type for opcode: ${describe(opcode)}")
        }
    }

    /**
     * Counts the stack or local-variable slots a value of this type uses: long and double take 2,
     * void takes 0, and every other type takes 1.
     */
    fun sizeOfType(type: Type): Int {
        return when (type) {
            is JavaLongType, is JavaDoubleType -> 2
            is JavaVoidType -> 0
            else -> 1
        }
    }

    /**
     * Gives the same slot count for a runtime value: a boxed Long or Double gives 2, Unit stands
     * for no value and gives 0, and anything else gives 1.
     */
    fun sizeOfObject(value: Any): Int {
        return when (value) {
            is Long, is Double -> 2
            is Unit -> 0
            else -> 1
        }
    }

    /**
     * Decodes the operand of NEWARRAY, which is one of the eight primitive T_ codes; any other
     * code throws.
     */
    fun arrayElementTypeOf(typeCode: Int): JavaType {
        return when (typeCode) {
            Opcodes.T_BOOLEAN -> JavaBooleanType
            Opcodes.T_CHAR -> JavaCharType
            Opcodes.T_FLOAT -> JavaFloatType
            Opcodes.T_DOUBLE -> JavaDoubleType
            Opcodes.T_BYTE -> JavaByteType
            Opcodes.T_SHORT -> JavaShortType
            Opcodes.T_INT -> JavaIntType
            Opcodes.T_LONG -> JavaLongType
            else -> throw IllegalStateException("Unable to determine element-type for array type-code: $typeCode")
        }
    }

    /**
     * True for all six return opcodes, including the plain RETURN of a void method.
     */
    fun isReturn(opcode: Int): Boolean {
        return when (opcode) {
            Opcodes.IRETURN, Opcodes.LRETURN, Opcodes.FRETURN, Opcodes.DRETURN, Opcodes.ARETURN, Opcodes.RETURN -> true

            else -> false
        }
    }

    /**
     * Same as isReturn but leaves out RETURN, so it is true only when the instruction returns a
     * value.
     */
    fun isReturnNonVoid(opcode: Int): Boolean {
        return when (opcode) {
            Opcodes.IRETURN, Opcodes.LRETURN, Opcodes.FRETURN, Opcodes.DRETURN, Opcodes.ARETURN -> true

            else -> false
        }
    }

    /**
     * Only the five invoke opcodes are accepted; any other opcode throws.
     */
    fun invokeKindOf(opcode: Int): InvokeKind {
        return when (opcode) {
            Opcodes.INVOKEVIRTUAL -> InvokeKinds.VIRTUAL_KIND
            Opcodes.INVOKESPECIAL -> InvokeKinds.SPECIAL_KIND
            Opcodes.INVOKESTATIC -> InvokeKinds.STATIC_KIND
            Opcodes.INVOKEINTERFACE -> InvokeKinds.INTERFACE_KIND
            Opcodes.INVOKEDYNAMIC -> InvokeKinds.DYNAMIC_KIND
            else -> throw IllegalStateException("Unable to determine invoke-kind for opcode: ${nameOf(opcode)}")
        }
    }
}
