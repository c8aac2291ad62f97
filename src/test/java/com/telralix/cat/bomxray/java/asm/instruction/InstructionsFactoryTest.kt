/*
 * Builds instruction graphs for methods of InstrSample with the shared InstructionsFactory bean
 * and checks what each graph holds. It covers one instruction per ASM node, created labels plus
 * the sentinels, parameters by slot, merged frame values, def-use webs, a handler's exception
 * value, node and edge counters, LDC typing, and switch and throw edges. create picks a method by
 * name and builds it; web reads the web number from a node's DEFINES tag, else its USES tag.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.codahale.metrics.MetricRegistry
import com.telralix.cat.bomxray.bone.graph.Control
import com.telralix.cat.bomxray.bone.graph.DataTags
import com.telralix.cat.bomxray.bone.graph.DefUse
import com.telralix.cat.bomxray.bone.graph.Merged
import com.telralix.cat.bomxray.bone.graph.Throws
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.fixtures.InstrSample
import com.telralix.cat.bomxray.graph.GraphAttributesAware
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.getTag
import com.telralix.cat.bomxray.graph.traverseOut
import com.telralix.cat.bomxray.java.asm.ClassNodeFactory
import com.telralix.cat.bomxray.java.type.JavaClassType
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.objectweb.asm.Opcodes
import org.objectweb.asm.tree.LabelNode
import org.objectweb.asm.tree.LookupSwitchInsnNode
import org.objectweb.asm.tree.MethodNode
import org.objectweb.asm.tree.TableSwitchInsnNode
import org.springframework.context.annotation.AnnotationConfigApplicationContext

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class InstructionsFactoryTest {

    private val context = AnnotationConfigApplicationContext("com.telralix.cat.bomxray")
    private val factory = context.getBean(InstructionsFactory::class.java)
    private val classNode = ClassNodeFactory().create(InstrSample::class.java)

    @AfterAll
    fun close() = context.close()

    /**
     * first picks the first method of that name, so overloads are not told apart.
     */
    private fun create(name: String): Pair<MethodNode, Instructions> {
        val method = classNode.methods.first { it.name == name }
        return method to factory.create(classNode, method)
    }

    /** The def-use web number a load, store or parameter carries. */
    private fun web(node: NodeEntity): String? =
        (node.getTag(DataTags.DEFINES) ?: node.getTag(DataTags.USES))?.value

    @Test
    fun `a loop with a try-catch gives instructions, labels, values, merges, webs and counts`() {
        val (method, instructions) = create("loopAndCatch")
        val graph = instructions.graph

        // One instruction per ASM node, including labels, line numbers and frames.
        assertEquals(method.instructions.size(), instructions.instructions.count())
        val created = instructions.instructions.filterIsInstance<LabelInstruction>().map { it.label }.toSet()
        // Every LabelNode yields its own label, none shared.
        assertEquals(method.instructions.count { it is LabelNode }, created.size)
        // The label set is the created labels plus the two sentinels and nothing more.
        assertEquals(created + SentinelLabel.ENTRY_LABEL + SentinelLabel.EXIT_LABEL, instructions.labels.toSet())

        // static (int n, String text): slots 0 and 1
        assertEquals(
            listOf(0 to "I", 1 to "Ljava/lang/String;"),
            instructions.parameters.map { it.slot to it.type.descriptor }.toList()
        )

        // sum (slot 2) and i (slot 3) are carried around the loop: their stores are merged
        val mergedSlots = graph.types.find<Merged>()
            .map { graph.incidentNodes(it) }
            .filter { (it.nodeU() as FrameValue).isLocalHeld() && (it.nodeV() as FrameValue).isLocalHeld() }
            .map { (it.nodeU() as FrameValue).slot }
            .toSet()
        // containsAll leaves room for other merged slots.
        assertTrue(mergedSlots.containsAll(listOf(2, 3)), "merged slots: $mergedSlots")

        // webs in index order: sum is redefined in the try (its two stores merge for the return);
        // slot 3 holds i, then e
        val loadsAndStores = instructions.instructions.filter { it.slot != null }.toList()
        assertEquals(
            mapOf(
                0 to listOf("0"), 1 to listOf("0"),
                2 to listOf("0", "0", "0", "0", "1", "1", "1"), 3 to listOf("0", "0", "0", "0", "0", "1")
            ),
            loadsAndStores.groupBy({ it.slot!! }, { web(it) })
        )
        // A slot instruction carries USES exactly when its opcode is one of the five loads, ILOAD
        // to ALOAD.
        assertTrue(loadsAndStores.all { (it.opcode in Opcodes.ILOAD..Opcodes.ALOAD) == (it.getTag(DataTags.USES) != null) })
        // Both parameters define web 0 of their slot.
        assertEquals(listOf("0", "0"), instructions.parameters.map { it.getTag(DataTags.DEFINES)?.value }.toList())
        val parameterN = instructions.parameters.first()
        // Following DefUse edges from parameter n reaches exactly the slot-0 loads and stores.
        assertEquals(
            loadsAndStores.filter { it.slot == 0 }.toSet(),
            graph.traverseOut(DefUse::class, Instruction::class, parameterN).toSet()
        )

        // The handler's exception is the one value of its kind, typed by the catch clause.
        val exception = instructions.values.filterIsInstance<ExceptionFrameValue>().single()
        assertEquals("Ljava/lang/NumberFormatException;", exception.type.descriptor)
        assertEquals(instructions.exceptionHandlers.single().label, exception.handler)

        // The graph's attributes hold the metric registry whose counters track node and edge
        // totals.
        val metrics = (graph as GraphAttributesAware).attributes[MetricRegistry::class] as MetricRegistry
        assertEquals(graph.nodes().size.toLong(), metrics.counter("graph.nodes").count)
        assertEquals(graph.edges().size.toLong(), metrics.counter("graph.edges").count)
    }

    @Test
    fun `a class constant pushes a Class object`() {
        val (_, instructions) = create("type")
        // A class constant pushes java/lang/Class, not the named type.
        assertEquals(JavaClassType.of("java/lang/Class"), instructions.operationValues.single { it.instruction.opcode == Opcodes.LDC }.type)
    }

    @Test
    fun `a switch has a Control edge to each case and the default`() {
        // The same check covers both switch encodings.
        for ((name, opcode) in listOf("tableSwitch" to Opcodes.TABLESWITCH, "lookupSwitch" to Opcodes.LOOKUPSWITCH)) {
            val (method, instructions) = create(name)
            val switch = method.instructions.single { it is TableSwitchInsnNode || it is LookupSwitchInsnNode }
            assertEquals(opcode, switch.opcode)
            // Every case target plus the default; duplicate targets collapse in the sets.
            val targets = when (switch) {
                is TableSwitchInsnNode -> switch.labels + switch.dflt
                else -> (switch as LookupSwitchInsnNode).labels + switch.dflt
            }
            // instructionOf maps an ASM node to its instruction, so the switch's Control
            // successors must be exactly its target labels.
            assertEquals(
                targets.map { instructions.instructionOf(it) }.toSet(),
                instructions.graph.traverseOut(Control::class, Instruction::class, instructions.instructionOf(switch)).toSet(),
                name
            )
        }
    }

    @Test
    fun `a throw in a try goes to the handler, one outside any try to the exit`() {
        val (_, instructions) = create("throwing")
        val graph = instructions.graph
        val handler = instructions.exceptionHandlers.single()
        // The two throws in instruction order: the first in the try, the second outside.
        val (caught, uncaught) = instructions.instructions.filterIsInstance<ThrowInstruction>().toList()

        // The caught throw's Throws edges reach one label, the handler's.
        assertEquals(setOf(handler.label), graph.traverseOut(Throws::class, BoneLabel::class, caught).toSet())
        // Its Throws edges also reach the handler's first instruction.
        assertTrue(instructions.instructionsOf(handler.label).first() in graph.traverseOut(Throws::class, caught))
        // The uncaught throw reaches only the exit sentinel.
        assertEquals(setOf(SentinelLabel.EXIT_LABEL), graph.traverseOut(Throws::class, uncaught).toSet())
    }
}
