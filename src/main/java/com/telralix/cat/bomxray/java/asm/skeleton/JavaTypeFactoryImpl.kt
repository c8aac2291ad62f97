/*
 * Converts ASM type values into the program's JavaType model. The core create(Type) switches on
 * the ASM sort. It returns shared singletons for primitives and void, and recurses into element,
 * argument and return types for arrays and method types. The ClassName overload and the LDC
 * overload both reduce their input to an ASM Type and call it; the LDC overload picks the type of
 * the value the constant denotes. Anything unmatched ends in IllegalStateException via error().
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.java.type.JavaArrayType
import com.telralix.cat.bomxray.java.type.JavaBooleanType
import com.telralix.cat.bomxray.java.type.JavaByteType
import com.telralix.cat.bomxray.java.type.JavaCharType
import com.telralix.cat.bomxray.java.type.JavaClassType
import com.telralix.cat.bomxray.java.type.JavaDoubleType
import com.telralix.cat.bomxray.java.type.JavaFloatType
import com.telralix.cat.bomxray.java.type.JavaIntType
import com.telralix.cat.bomxray.java.type.JavaLongType
import com.telralix.cat.bomxray.java.type.JavaMethodType
import com.telralix.cat.bomxray.java.type.JavaShortType
import com.telralix.cat.bomxray.java.type.JavaString
import com.telralix.cat.bomxray.java.type.JavaType
import com.telralix.cat.bomxray.java.type.JavaVoidType
import com.telralix.cat.bomxray.skeleton.ClassName
import org.objectweb.asm.ConstantDynamic
import org.objectweb.asm.Handle
import org.objectweb.asm.Opcodes.H_GETFIELD
import org.objectweb.asm.Opcodes.H_GETSTATIC
import org.objectweb.asm.Opcodes.H_INVOKEINTERFACE
import org.objectweb.asm.Opcodes.H_INVOKESPECIAL
import org.objectweb.asm.Opcodes.H_INVOKESTATIC
import org.objectweb.asm.Opcodes.H_INVOKEVIRTUAL
import org.objectweb.asm.Opcodes.H_NEWINVOKESPECIAL
import org.objectweb.asm.Opcodes.H_PUTFIELD
import org.objectweb.asm.Opcodes.H_PUTSTATIC
import org.objectweb.asm.Type
import org.objectweb.asm.tree.LdcInsnNode
import org.springframework.stereotype.Component
import java.lang.invoke.MethodType

@Component
public class JavaTypeFactoryImpl : JavaTypeFactory {

    override fun create(source: Type): JavaType {
        return when (source.sort) {
            Type.VOID -> JavaVoidType
            Type.BOOLEAN -> JavaBooleanType
            Type.CHAR -> JavaCharType
            Type.BYTE -> JavaByteType
            Type.SHORT -> JavaShortType
            Type.INT -> JavaIntType
            Type.FLOAT -> JavaFloatType
            Type.LONG -> JavaLongType
            Type.DOUBLE -> JavaDoubleType

            Type.ARRAY -> {
                // Recurses on the innermost element type and keeps the dimension count, so "[[I"
                // gives an array of JavaIntType with 2 dimensions.
                JavaArrayType(create(source.elementType), source.dimensions)
            }

            Type.OBJECT -> {
                JavaClassType.of(source.internalName)
            }

            Type.METHOD -> {
                JavaMethodType(
                    descriptor = source.descriptor,
                    arguments = source.argumentTypes.map(::create),
                    result = create(source.returnType)
                )
            }

            else -> error("Unsupported type sort: ${source.sort}")
        }
    }

    override fun create(source: ClassName): JavaType {
        // Type.getObjectType treats an internal name starting with '[' as an array, so "[I"
        // reaches the ARRAY branch rather than OBJECT.
        return create(Type.getObjectType(source.internalName))
    }

    override fun create(instruction: LdcInsnNode): JavaType {
        val constant = instruction.cst

        // The when yields null for unmatched constants or handle tags, so the single elvis at the
        // end reports all of them with the constant and its runtime class.
        return when (constant) {
            is Int -> JavaIntType
            is Long -> JavaLongType
            is Float -> JavaFloatType
            is Double -> JavaDoubleType
            is String -> JavaString
            // A class constant pushes a java.lang.Class, a method-type constant a MethodType.
            is Type -> create(Type.getType(if (constant.sort == Type.METHOD) MethodType::class.java else Class::class.java))
            is Handle -> when (constant.tag) {
                // Field handles give the field's own type parsed from its descriptor, e.g. "J"
                // gives JavaLongType.
                H_GETFIELD, H_GETSTATIC, H_PUTFIELD, H_PUTSTATIC -> {
                    create(Type.getType(constant.desc))
                }

                // Method handles give a JavaMethodType built from the handle's method descriptor.
                H_INVOKEVIRTUAL,
                H_INVOKESTATIC,
                H_INVOKESPECIAL,
                H_NEWINVOKESPECIAL,
                H_INVOKEINTERFACE,
                    -> create(Type.getMethodType(constant.desc))

                else -> null
            }

            is ConstantDynamic -> create(Type.getType(constant.descriptor))
            else -> null
        } ?: error("Unsupported constant: $constant (${constant?.javaClass})")
    }
}
