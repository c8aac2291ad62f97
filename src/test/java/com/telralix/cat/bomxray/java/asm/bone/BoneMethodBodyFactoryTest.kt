/*
 * Builds BoneMethodBody objects for fixture methods through the Spring context and checks their
 * statements, blocks, variables and graph edges. It covers block order and local symbols of a
 * small method, case-tagged switch edges, exception handlers and throws, string concatenation as a
 * call, constant typing and monitor statements. bodyOf follows the same path as the start: ASM
 * class node, class skeleton from ClassFactory, then BoneMethodBodyFactory on one method;
 * targetsOf follows the outgoing edges of one kind to their targets.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.google.common.io.ByteSource
import com.telralix.cat.bomxray.bone.LocalVariableMetadata
import com.telralix.cat.bomxray.bone.expression.BoneExpression
import com.telralix.cat.bomxray.bone.expression.FieldExpression
import com.telralix.cat.bomxray.bone.expression.StandardInvokeExpression
import com.telralix.cat.bomxray.bone.graph.Control
import com.telralix.cat.bomxray.bone.graph.StructureTags
import com.telralix.cat.bomxray.bone.graph.Throws
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.bone.statement.AssignStatement
import com.telralix.cat.bomxray.bone.statement.BoneStatement
import com.telralix.cat.bomxray.bone.statement.IfStatement
import com.telralix.cat.bomxray.bone.statement.InvokeStatement
import com.telralix.cat.bomxray.bone.statement.MonitorStatement
import com.telralix.cat.bomxray.bone.statement.ReturnStatement
import com.telralix.cat.bomxray.bone.statement.SwitchStatement
import com.telralix.cat.bomxray.bone.statement.ThrowStatement
import com.telralix.cat.bomxray.bone.value.ExceptionValue
import com.telralix.cat.bomxray.bone.variable.BoneSymbol
import com.telralix.cat.bomxray.bone.variable.BoneVariable
import com.telralix.cat.bomxray.bone.variable.LocalVariable
import com.telralix.cat.bomxray.fixtures.BoneBody
import com.telralix.cat.bomxray.graph.Graph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.getTag
import com.telralix.cat.bomxray.graph.tag.hasTag
import com.telralix.cat.bomxray.java.asm.ClassNodeFactory
import com.telralix.cat.bomxray.java.asm.skeleton.ClassFactory
import com.telralix.cat.bomxray.java.type.JavaBooleanType
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Handle
import org.objectweb.asm.Opcodes
import org.springframework.context.annotation.AnnotationConfigApplicationContext

/** The body of [klass]'s method [name], built from its skeleton as the start builds it. */
internal fun AnnotationConfigApplicationContext.bodyOf(klass: Class<*>, name: String): BoneMethodBody {
    val classNode = ClassNodeFactory().create(klass)
    val skeleton = getBean(ClassFactory::class.java).create(classNode)
    // single requires a unique name, so an overloaded method cannot be picked this way.
    val method = classNode.methods.single { it.name == name }
    // The factory's result is cast, so a method it builds as another kind fails here with a
    // ClassCastException.
    return getBean(BoneMethodBodyFactory::class.java).create(skeleton, method) as BoneMethodBody
}

/** The targets of the edges of type [E] leaving [node]. */
internal inline fun <reified E : EdgeEntity> Graph<NodeEntity, EdgeEntity>.targetsOf(node: NodeEntity) =
    outEdges(node).filterIsInstance<E>().map { incidentNodes(it).target() }

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class BoneMethodBodyFactoryTest {
    /**
     * The context scans the whole package, so each component bean is created once and shared by
     * all tests of this class, and PER_CLASS lets close shut it after the last test.
     */
    private val context = AnnotationConfigApplicationContext("com.telralix.cat.bomxray")

    @AfterAll
    fun close() = context.close()

    @Test
    fun `a small method gives its statements in block order with this, its parameter and its local`() {
        val body = context.bodyOf(BoneBody::class.java, "small")
        val statements = body.statements

        assertEquals(
            listOf(AssignStatement::class, AssignStatement::class, AssignStatement::class, InvokeStatement::class,
                IfStatement::class, ReturnStatement::class, ReturnStatement::class),
            statements.map { it::class },
        )
        // Block indices start at 1; the invoke shares block 3 with the assignment before it, while
        // the if and each return have blocks of their own.
        assertEquals(listOf(1, 2, 3, 3, 4, 5, 6), statements.map { it.block!!.index })
        assertEquals("println", (statements[3] as InvokeStatement).expression.invoke.signature.name.name)
        // The if jumps to the last return and falls through to the first.
        val condition = statements[4] as IfStatement
        assertEquals(statements[6].block, condition.label)
        // Only statement targets are kept, since Control edges may also reach labels.
        assertEquals(setOf(statements[5], statements[6]), body.graph.targetsOf<Control>(condition).filterIsInstance<BoneStatement>().toSet())

        // Keyed by kind; should two variables share a kind, the later one replaces the earlier.
        val locals = body.graph.types.find<LocalVariable>().associateBy { it.symbol.kind }
        assertEquals(setOf(BoneSymbol.Kind.THIS, BoneSymbol.Kind.PARAM, BoneSymbol.Kind.LOCAL), locals.keys)
        val doubled = locals.getValue(BoneSymbol.Kind.LOCAL)
        // Same object, not merely equal: the doubled local is one node shared by its store and its
        // return.
        assertSame(doubled, (statements[0] as AssignStatement).variable)
        // The second assignment writes the field total, so its target is a field expression, not a
        // variable.
        assertEquals("total", ((statements[1] as AssignStatement).variable as FieldExpression).signature.name.name)
        assertSame(doubled, (statements[5] as ReturnStatement).value)
        // The first operand of the doubling expression is the parameter node itself.
        assertSame(locals.getValue(BoneSymbol.Kind.PARAM), ((statements[0] as AssignStatement).value as BoneExpression).values[0])
        // Each variable's name is read from the LocalVariableMetadata node it points to in the
        // graph.
        assertEquals(listOf("this", "value", "doubled"),
            listOf(BoneSymbol.Kind.THIS, BoneSymbol.Kind.PARAM, BoneSymbol.Kind.LOCAL).map { kind ->
                body.graph.successors(locals.getValue(kind)).filterIsInstance<LocalVariableMetadata>().single().name
            })
    }

    @Test
    fun `a switch jumps to each case label and the default, its edges tagged with the case`() {
        val body = context.bodyOf(BoneBody::class.java, "choose")
        val switch = body.statements.first() as SwitchStatement
        val returns = body.statements.filterIsInstance<ReturnStatement>()

        // Case keys keep their order, 1 then 5.
        assertEquals(listOf(1, 5), switch.labels.keys.toList())
        // Returns in statement order line up with the case labels, then the default.
        assertEquals(returns.map { it.block }, switch.labels.values + switch.defaultLabel)
        // Maps each return reached from the switch to the value of the edge's case tag at 0, or to
        // default when the edge carries CASE_DEFAULT instead.
        val cases = body.graph.outEdges(switch).filterIsInstance<Control>()
            .filter { body.graph.incidentNodes(it).target() is ReturnStatement }
            .associate { edge ->
                body.graph.incidentNodes(edge).target() to
                    (edge.getTag(StructureTags.case(0))?.value ?: "default".takeIf { edge.hasTag(StructureTags.CASE_DEFAULT) })
            }
        assertEquals(mapOf(returns[0] to "1", returns[1] to "5", returns[2] to "default"), cases)
    }

    @Test
    fun `a handler assigns its exception, a caught throw goes to the handler and an uncaught one to the exit`() {
        val body = context.bodyOf(BoneBody::class.java, "parse")
        // The handler's assignment is found by its value, the caught exception.
        val caught = body.statements.filterIsInstance<AssignStatement>().single { it.value is ExceptionValue }
        val handler = (caught.value as ExceptionValue).handler
        // The assignment belongs to the handler's block.
        assertEquals(handler, caught.block)
        assertEquals("java.lang.RuntimeException", caught.value.type.name)
        assertTrue(caught.variable is BoneVariable)

        // The two throws in statement order: the first inside the try, the second outside it.
        val (inside, outside) = body.statements.filterIsInstance<ThrowStatement>()
        assertEquals(handler, inside.handler!!.label)
        // The caught throw has one Throws edge, to the handler label.
        assertEquals(listOf(handler), body.graph.targetsOf<Throws>(inside))
        assertEquals(null, outside.handler)
        // With no handler, the throw's only Throws edge goes to the exit sentinel.
        assertEquals(listOf(SentinelLabel.EXIT_LABEL), body.graph.targetsOf<Throws>(outside))
    }

    @Test
    fun `string concatenation becomes a call of the bootstrap owner's invoker with the operands`() {
        val body = context.bodyOf(BoneBody::class.java, "concat")
        // The concatenation is the value of the method's first assignment.
        val call = (body.statements.first() as AssignStatement).value as StandardInvokeExpression
        val signature = call.invoke.signature

        // The owner is a class named after the bootstrap and its method plus a varying suffix, so
        // only the prefix is fixed.
        assertTrue(signature.owner.internalName.startsWith("java/lang/invoke/StringConcatFactory\$Invoker_makeConcatWithConstants_"),
            signature.owner.internalName)
        assertEquals("invoke", signature.name.name)
        // The operands are the two parameters, in order.
        assertEquals(listOf("p0", "p1"), call.values.map { (it as LocalVariable).symbol.name })
    }

    @Test
    fun `an int-like constant takes the type of the static field or the first invokedynamic argument it goes to`() {
        val store = context.bodyOf(BoneBody::class.java, "markReady").statements.first() as AssignStatement
        // The constant stored into a boolean field is typed boolean, not int.
        assertEquals(JavaBooleanType, store.value.type)

        // A hand-built class in which ICONST_1 feeds an invokedynamic whose descriptor takes a
        // boolean.
        val writer = ClassWriter(0)
        writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, "Indy", null, "java/lang/Object", null)
        writer.visitMethod(Opcodes.ACC_STATIC, "m", "()V", null, null).apply {
            visitCode()
            visitInsn(Opcodes.ICONST_1)
            // The class is only read into a ClassNode and analysed, never loaded.
            visitInvokeDynamicInsn("accept", "(Z)V", Handle(Opcodes.H_INVOKESTATIC, "Indy", "bootstrap",
                "(Ljava/lang/invoke/MethodHandles\$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/CallSite;", false))
            visitInsn(Opcodes.RETURN)
            // One stack slot for the constant and no locals, as m is static with no parameters.
            visitMaxs(1, 0)
            visitEnd()
        }
        writer.visitEnd()
        val classNode = ClassNodeFactory().create("Indy.class", ByteSource.wrap(writer.toByteArray()))
        val skeleton = context.getBean(ClassFactory::class.java).create(classNode)
        // ClassWriter adds no constructor, so m is the only method.
        val body = context.getBean(BoneMethodBodyFactory::class.java).create(skeleton, classNode.methods.single()) as BoneMethodBody
        // The constant takes the boolean type of the call's first argument.
        assertEquals(listOf(JavaBooleanType), (body.statements.first() as InvokeStatement).expression.values.map { it.type })
    }

    @Test
    fun `a synchronized block enters the monitor once and exits it on both the normal and the exceptional path`() {
        val body = context.bodyOf(BoneBody::class.java, "locked")
        val monitors = body.statements.filterIsInstance<MonitorStatement>()

        // One enter, then one exit on the normal path and one on the exceptional path.
        assertEquals(listOf(MonitorStatement.Kind.ENTER, MonitorStatement.Kind.EXIT, MonitorStatement.Kind.EXIT), monitors.map { it.kind })
        val lock = body.graph.types.find<LocalVariable>().single { it.symbol.kind == BoneSymbol.Kind.PARAM }
        // The enter uses the parameter itself.
        assertSame(lock, monitors[0].objectref)
        // The exits use the copy of the lock that javac keeps in a local.
        val copy = monitors[1].objectref
        assertSame(copy, monitors[2].objectref)
        // The copy is assigned straight from the parameter.
        assertTrue(body.statements.any { it is AssignStatement && it.variable === copy && it.value === lock })
    }
}
