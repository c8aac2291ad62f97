/*
 * Runs the class inspector from a Spring context on fixture classes compiled with the tests and
 * checks the extracted skeleton. The checks cover version, kind, qualifiers, supertypes,
 * annotation literals and enum values, fields, accessed fields and invoked methods. The tests also
 * cover invokedynamic sites becoming static invoker calls, array owners, default interface methods
 * and every class kind.
 */
package com.telralix.cat.bomxray.java.asm

import com.telralix.cat.bomxray.common.ClassByteSource
import com.telralix.cat.bomxray.container.ContainerEntry
import com.telralix.cat.bomxray.fixtures.SkelKinds
import com.telralix.cat.bomxray.fixtures.SkelMarker
import com.telralix.cat.bomxray.fixtures.SkelSkeleton
import com.telralix.cat.bomxray.java.skeleton.JavaClass
import com.telralix.cat.bomxray.java.skeleton.JavaMethod
import com.telralix.cat.bomxray.java.type.IntLiteral
import com.telralix.cat.bomxray.java.type.JavaArrayType
import com.telralix.cat.bomxray.java.type.JavaIntType
import com.telralix.cat.bomxray.java.type.JavaObject
import com.telralix.cat.bomxray.java.type.JavaString
import com.telralix.cat.bomxray.java.type.StringLiteral
import com.telralix.cat.bomxray.skeleton.ClassKinds
import com.telralix.cat.bomxray.skeleton.EnumValue
import com.telralix.cat.bomxray.skeleton.InvokeKinds
import com.telralix.cat.bomxray.skeleton.Qualifiers
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.objectweb.asm.tree.ClassNode
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import java.util.function.BiConsumer

/**
 * One test instance per class, so the single context below is shared by all tests and closed once
 * in close.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ClassInspectorTest {
    private val context = AnnotationConfigApplicationContext("com.telralix.cat.bomxray")

    @AfterAll
    fun close() = context.close()

    /**
     * The default path is the class's internal name plus .class, the form a jar entry has.
     */
    private fun entry(klass: Class<*>, path: String = klass.name.replace('.', '/') + ".class") =
        ContainerEntry(path, ContainerEntry.EntryType.CLASS, ClassByteSource.create(klass))

    private fun extract(klass: Class<*>): JavaClass {
        val inspector = context.getBean(ClassInspector::class.java)
        return inspector.extract(entry(klass)) as JavaClass
    }

    private fun JavaClass.method(name: String): JavaMethod = methods.single { it.name.name == name }

    @Test
    fun `the skeleton of a class entry goes to the consumer with its class node`() {
        val inspector = context.getBean(ClassInspector::class.java)
        var consumed: Pair<Any, ClassNode>? = null
        // The consumer receives the extracted class together with the ASM ClassNode it was read
        // from.
        inspector.consumer = BiConsumer { klass, classNode -> consumed = klass to classNode }
        val entry = entry(SkelSkeleton::class.java)

        assertTrue(inspector.accept(entry))
        // The same class under a META-INF/versions prefix is rejected, so only the base copy in a
        // multi-release jar is inspected.
        assertFalse(inspector.accept(entry(SkelSkeleton::class.java, "META-INF/versions/11/" + entry.path)))
        // Entries of type OTHER are rejected whatever their bytes.
        assertFalse(inspector.accept(ContainerEntry("a.txt", ContainerEntry.EntryType.OTHER, entry.bytes)))

        val klass = inspector.extract(entry) as JavaClass
        assertSame(klass, consumed!!.first)
        // The ClassNode's name is the internal name, which equals the entry path without .class.
        assertEquals(entry.path.removeSuffix(".class"), consumed!!.second.name)

        assertEquals("JVM V17", klass.version.toString())
        assertSame(ClassKinds.CLASS_KIND, klass.kind)
        assertEquals(Qualifiers.of("public", "final"), klass.qualifiers)
        assertEquals(SkelSkeleton::class.java.name, klass.name.name)
        assertEquals(listOf("java.util.ArrayList"), klass.supers.map { it.name })
        assertEquals(listOf("java.lang.Runnable"), klass.interfaces.map { it.name })
        assertEquals("SkelSkeleton.java", klass.sourceFilename)

        val marker = klass.annotations.single()
        assertEquals(SkelMarker::class.java.name, marker.name.name)
        assertEquals(StringLiteral("skel"), marker.values["name"])
        assertEquals(IntLiteral(3), marker.values["size"])
        assertEquals(listOf(StringLiteral("a"), StringLiteral("b")), marker.values["tags"])
        // An enum element arrives as an EnumValue that holds the constant name.
        assertEquals("TYPE", (marker.values["kind"] as EnumValue).name)

        val label = klass.fields.single { it.name.name == "label" }
        assertEquals(Qualifiers.of("protected"), label.qualifiers)
        assertEquals(JavaString, label.descriptor.type)

        val run = klass.method("run")
        // Only fields accessed directly in run count; accesses inside the lambda are attributed to
        // the synthetic lambda method checked below.
        assertEquals(setOf("${klass.name}.counter"), run.accessedFields.map { "${it.owner}.${it.name}" }.toSet())
        // The lambda's invokedynamic becomes a static call to invoke on a synthetic owner whose
        // name is built from the class, the lambda's method name and an index.
        val lambda = run.invokedMethods.first()
        assertSame(InvokeKinds.STATIC_KIND, lambda.kind)
        assertEquals("${klass.name}\$Invoker_lambda_run_0.invoke", "${lambda.signature.owner}.${lambda.signature.name}")
        // The lambda comes first in call order, followed by the interface call to run.
        assertEquals("java.lang.Runnable.run", run.invokedMethods[1].signature.let { "${it.owner}.${it.name}" })
        assertSame(InvokeKinds.INTERFACE_KIND, run.invokedMethods[1].kind)
        // The lambda body is compiled into a method whose name starts with lambda$.
        val body = klass.methods.single { it.name.name.startsWith("lambda\$") }
        assertEquals(
            setOf("java.lang.System.out", "${klass.name}.label"),
            body.accessedFields.map { "${it.owner}.${it.name}" }.toSet()
        )
    }

    @Test
    fun `invokedynamic other than a lambda goes through its bootstrap owner`() {
        // String concatenation compiles to an invokedynamic whose bootstrap is
        // StringConcatFactory, not a lambda factory.
        val concat = extract(SkelSkeleton::class.java).method("concat").invokedMethods.single()
        val signature = concat.signature

        assertSame(InvokeKinds.STATIC_KIND, concat.kind)
        // The owner name ends in a suffix the test does not fix, so only the prefix is checked.
        assertTrue(
            signature.owner.name.startsWith("java.lang.invoke.StringConcatFactory\$Invoker_makeConcatWithConstants_"),
            signature.owner.name
        )
        assertEquals("invoke", signature.name.name)
        // the call site's (String, int) and the recipe, a bootstrap argument, as Object
        assertEquals(listOf(JavaString, JavaIntType, JavaObject), signature.descriptor.parameters)
        assertEquals(JavaString, signature.descriptor.returns)
    }

    @Test
    fun `a multi-dimensional array is instantiated with its own dimensions and a call on an array is owned by the array type`() {
        val grid = extract(SkelSkeleton::class.java).method("grid")

        // Both the two-dimensional int array and its int element type count as instantiated, with
        // the array recorded once at dimension 2.
        assertEquals(setOf(JavaIntType, JavaArrayType(JavaIntType, 2)), grid.instantiatedTypes)
        val owner = grid.invokedMethods.single().signature.owner
        // A call on an array is owned by a ClassName whose binary name is "int[]" and whose
        // internal name and descriptor are both "[I".
        assertEquals(listOf("int[]", "[I", "[I"), listOf(owner.name, owner.internalName, owner.descriptor))
    }

    @Test
    fun `an interface's methods with a body are default unless static or private`() {
        val shape = extract(SkelKinds.Shape::class.java)

        // Only sides counts as default; by the rule in the test name, each of the other three is
        // abstract, static or private.
        assertEquals(
            mapOf("area" to false, "sides" to true, "hidden" to false, "unit" to false),
            shape.methods.associate { it.name.name to it.qualifiers.hasAny("default") }
        )
    }

    @Test
    fun `class kinds`() {
        // Nested fixtures cover interface, enum and record, and the annotation fixture and the
        // outer fixture class cover the other two kinds.
        assertSame(ClassKinds.INTERFACE_KIND, extract(SkelKinds.Shape::class.java).kind)
        assertSame(ClassKinds.ENUM_KIND, extract(SkelKinds.Color::class.java).kind)
        assertSame(ClassKinds.RECORD_KIND, extract(SkelKinds.Point::class.java).kind)
        assertSame(ClassKinds.ANNOTATION_KIND, extract(SkelMarker::class.java).kind)
        assertSame(ClassKinds.CLASS_KIND, extract(SkelKinds::class.java).kind)
    }
}
