/*
 * Checks that TypeCompatibilityResolver joins two types the way the JVM verifier would, and that
 * building a method body fails when a local slot carries kinds that cannot be joined. The first
 * test asks the resolver, taken from the Spring context, for both the joined type and the reason.
 * The second test writes a tiny class with ASM's ClassWriter and parses it back with
 * ClassNodeFactory. It then builds the class skeleton with ClassFactory and expects
 * MethodBodyFactory to throw IncompatibleTypesException for the method.
 */
package com.telralix.cat.bomxray.java.type

import com.google.common.io.ByteSource
import com.telralix.cat.bomxray.java.asm.ClassNodeFactory
import com.telralix.cat.bomxray.java.asm.skeleton.ClassFactory
import com.telralix.cat.bomxray.java.asm.skeleton.MethodBodyFactory
import com.telralix.cat.bomxray.skeleton.type.IncompatibleTypesException
import com.telralix.cat.bomxray.skeleton.type.TypeCompatibility
import com.telralix.cat.bomxray.skeleton.type.TypeCompatibilityReason.COMMON_SUPERTYPE
import com.telralix.cat.bomxray.skeleton.type.TypeCompatibilityReason.EQUAL
import com.telralix.cat.bomxray.skeleton.type.TypeCompatibilityReason.INCOMPATIBLE
import com.telralix.cat.bomxray.skeleton.type.TypeCompatibilityReason.INT_WIDENING
import com.telralix.cat.bomxray.skeleton.type.TypeCompatibilityReason.NULL_REFERENCE
import com.telralix.cat.bomxray.skeleton.type.TypeCompatibilityResolver
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Label
import org.objectweb.asm.Opcodes
import org.springframework.context.annotation.AnnotationConfigApplicationContext

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class JavaTypeCompatibilityResolverTest {
    private val context = AnnotationConfigApplicationContext("com.telralix.cat.bomxray")

    @AfterAll
    fun close() = context.close()

    @Test
    fun `types join as the verifier joins them`() {
        val resolver = context.getBean(TypeCompatibilityResolver::class.java)
        // A one-dimensional Integer[] type, used as a reference type that is not a plain class.
        val integers = JavaArrayType(JavaClassType.of("java/lang/Integer"), 1)

        assertEquals(TypeCompatibility(JavaIntType, EQUAL), resolver.resolve(JavaIntType, JavaIntType))
        // Byte with short widens to short, but char with boolean widens all the way to int.
        assertEquals(TypeCompatibility(JavaShortType, INT_WIDENING), resolver.resolve(JavaByteType, JavaShortType))
        assertEquals(TypeCompatibility(JavaIntType, INT_WIDENING), resolver.resolve(JavaCharType, JavaBooleanType))
        // Null joins with any reference type, array or class, in either argument order, and the
        // result is that reference type.
        assertEquals(TypeCompatibility(JavaString, NULL_REFERENCE), resolver.resolve(JavaNullType, JavaString))
        assertEquals(TypeCompatibility(integers, NULL_REFERENCE), resolver.resolve(integers, JavaNullType))
        // String and Integer[] have no nearer common supertype than Object.
        assertEquals(TypeCompatibility(JavaObject, COMMON_SUPERTYPE), resolver.resolve(JavaString, integers))
        // For incompatible pairs only the reason is checked: int with float, long with int, a
        // primitive with a reference, and null with a primitive.
        assertEquals(INCOMPATIBLE, resolver.resolve(JavaIntType, JavaFloatType).reason)
        assertEquals(INCOMPATIBLE, resolver.resolve(JavaLongType, JavaIntType).reason)
        assertEquals(INCOMPATIBLE, resolver.resolve(JavaIntType, JavaString).reason)
        assertEquals(INCOMPATIBLE, resolver.resolve(JavaNullType, JavaIntType).reason)
    }

    @Test
    fun `a slot holding an int on one path and a float on the other cannot become one variable`() {
        // COMPUTE_MAXS makes ASM compute the stack and local sizes, so the zeros passed to
        // visitMaxs are ignored.
        val writer = ClassWriter(ClassWriter.COMPUTE_MAXS)
        writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, "SkelMixed", null, "java/lang/Object", null)
        writer.visitMethod(Opcodes.ACC_STATIC, "m", "(Z)V", null, null).apply {
            val otherwise = Label()
            val join = Label()
            visitCode()
            // Branches on the boolean parameter in slot 0: when it is non-zero, int 1 goes into
            // slot 1; when it is zero, float 1.0 goes there.
            visitVarInsn(Opcodes.ILOAD, 0)
            visitJumpInsn(Opcodes.IFEQ, otherwise)
            visitInsn(Opcodes.ICONST_1)
            visitVarInsn(Opcodes.ISTORE, 1)
            visitJumpInsn(Opcodes.GOTO, join)
            visitLabel(otherwise)
            visitInsn(Opcodes.FCONST_1)
            visitVarInsn(Opcodes.FSTORE, 1)
            visitLabel(join)
            // After the join, slot 1 is read as an int, so both stores must become one variable,
            // and int and float have no join.
            visitVarInsn(Opcodes.ILOAD, 1)
            visitInsn(Opcodes.POP)
            visitInsn(Opcodes.RETURN)
            visitMaxs(0, 0)
            visitEnd()
        }
        writer.visitEnd()
        // ClassWriter does not verify the code, so these bytes exist even though the method is not
        // type-consistent.
        val classNode = ClassNodeFactory().create("SkelMixed.class", ByteSource.wrap(writer.toByteArray()))
        val klass = context.getBean(ClassFactory::class.java).create(classNode)

        // The failure is expected when the method body is built; building the class skeleton on
        // the line before must succeed.
        assertThrows<IncompatibleTypesException> {
            context.getBean(MethodBodyFactory::class.java).create(klass, classNode.methods.single { it.name == "m" })
        }
    }
}
