/*
 * Runs the command line: it checks the arguments, starts a Spring context scanned over the tool's
 * package, and turns each given file into container entries offered to a class inspector, which
 * extracts only the entries it accepts. The inspector calls back with each class's skeleton and
 * ASM node. The callback prints the skeleton, then builds and prints the body of every method the
 * selector yields, counting failures as it goes. The exit status is 2 for bad arguments, 1 if any
 * method body failed and 0 otherwise.
 */
package com.telralix.cat.bomxray

import com.codahale.metrics.MetricRegistry
import com.google.common.io.ByteSource
import com.google.common.io.Files
import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.container.ContainerEntry
import com.telralix.cat.bomxray.graph.GraphAttributesAware
import com.telralix.cat.bomxray.graph.tag.hasTag
import com.telralix.cat.bomxray.java.asm.ClassInspector
import com.telralix.cat.bomxray.java.asm.MethodNodeSelector
import com.telralix.cat.bomxray.java.asm.bone.BoneGraphFactory
import com.telralix.cat.bomxray.java.asm.bone.BoneMethodBody
import com.telralix.cat.bomxray.java.asm.instruction.InstructionsFactory
import com.telralix.cat.bomxray.java.asm.skeleton.MethodBodyFactory
import com.telralix.cat.bomxray.java.skeleton.JavaClass
import com.telralix.cat.bomxray.skeleton.SkeletonClass
import org.objectweb.asm.tree.ClassNode
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import java.io.File
import java.io.PrintStream
import java.util.function.BiConsumer
import java.util.zip.ZipFile
import kotlin.system.exitProcess

/**
 * Printed when no file path is given.
 */
private const val USAGE = "usage: java -jar bomxray.jar [--verify] FILE..."

/**
 * Reads each class file or jar given, and prints the skeleton of every class and the body of every
 * selected method. Exits non-zero on a bad argument or when any method was reported.
 */
fun main(args: Array<String>) {
    // start does all the work and returns the status; only main ends the process with it.
    exitProcess(start(args.toList(), System.out))
}

/** The start without the exit: returns the exit status. */
fun start(args: List<String>, out: PrintStream): Int {
    // --verify may appear anywhere and any number of times; every other argument is taken as a
    // file path.
    val verify = "--verify" in args
    val files = args.filter { it != "--verify" }.map(::File)
    // Only --verify, or nothing at all, was given: print the usage line and return 2.
    if (files.isEmpty()) {
        out.println(USAGE)
        return 2
    }
    // Every path must be an existing regular file whose name ends in .class or .jar. The first one
    // that fails stops the run with 2 before any context is built. Only the name is checked here,
    // not the content.
    files.firstOrNull { !it.isFile || (!it.name.endsWith(".class") && !it.name.endsWith(".jar")) }?.let {
        out.println("not a class file or jar: $it")
        return 2
    }

    // use closes the context when the block ends, including through the return inside it; because
    // use is inline, that return leaves start itself.
    AnnotationConfigApplicationContext("com.telralix.cat.bomxray").use { context ->
        context.getBean(InstructionsFactory::class.java).verify = verify
        context.getBean(BoneGraphFactory::class.java).verify = verify
        val bodies = context.getBean(MethodBodyFactory::class.java)
        var reported = 0

        // The inspector calls this once per class with the skeleton and the ASM node. The skeleton
        // cast sits outside the try, so an exception there is not counted. A failed body cast is
        // inside the try and is counted like any other failure.
        val consumer = BiConsumer<SkeletonClass, ClassNode> { klass, classNode ->
            printSkeleton(klass as JavaClass, out)
            // Each selected method is handled on its own. An exception while building or printing
            // its body is caught, counted and printed, and the next method goes on.
            for (method in MethodNodeSelector(classNode)) {
                try {
                    val body = bodies.create(klass, method) as BoneMethodBody
                    out.println("  body ${method.name}${method.desc}: ${countsOf(body)}")
                    // Each statement is printed with its block label, and marked loop-head when it
                    // carries the LOOP_HEAD tag.
                    body.statements.forEach {
                        val head = if (it.hasTag(ControlTags.LOOP_HEAD)) " loop-head" else ""
                        out.println("    ${it.block}$head: $it")
                    }
                } catch (e: Exception) {
                    // Any single failure makes the final status 1.
                    reported++
                    out.println("  FAILED ${klass.name}.${method.name}${method.desc}: $e")
                }
            }
        }

        // Files are processed in argument order, and entries in the order entriesOf returns them.
        for (file in files) {
            for (entry in entriesOf(file)) {
                // The inspector is fetched from the context for each entry and handed the callback
                // before it is asked whether it accepts that entry.
                val inspector = context.getBean(ClassInspector::class.java)
                inspector.consumer = consumer
                if (inspector.accept(entry)) {
                    inspector.extract(entry)
                }
            }
        }
        // 0 when every method body was built, 1 otherwise; argument errors already returned 2
        // above.
        return if (reported == 0) 0 else 1
    }
}

/**
 * A .class path becomes one CLASS entry that reads the file lazily. Any other path that passed the
 * check is opened as a zip and yields one entry per non-directory zip entry: CLASS if its name
 * ends in .class, OTHER otherwise. Zip entries are read fully into memory, and toList forces this
 * inside use, so the byte sources still work after the zip is closed.
 */
private fun entriesOf(file: File): List<ContainerEntry> =
    if (file.name.endsWith(".class")) {
        // The entry name is the bare file name, without any directories.
        listOf(ContainerEntry(file.name, ContainerEntry.EntryType.CLASS, Files.asByteSource(file)))
    } else {
        ZipFile(file).use { zip ->
            zip.entries().asSequence().filter { !it.isDirectory }.map {
                val type = if (it.name.endsWith(".class")) ContainerEntry.EntryType.CLASS else ContainerEntry.EntryType.OTHER
                ContainerEntry(it.name, type, ByteSource.wrap(zip.getInputStream(it).use { input -> input.readBytes() }))
            }.toList()
        }
    }

/**
 * The body graph must keep its attributes with a MetricRegistry stored under the MetricRegistry
 * class key. The node and edge counts are read from that registry's graph.nodes and graph.edges
 * counters.
 */
private fun countsOf(body: BoneMethodBody): String {
    val metrics = (body.graph as GraphAttributesAware).attributes[MetricRegistry::class] as MetricRegistry
    return "${metrics.counter("graph.nodes").count} nodes, ${metrics.counter("graph.edges").count} edges"
}

/**
 * Prints the class header, its supertypes, interfaces, outer class and annotations, then each
 * field, then each method with what it invokes, accesses and instantiates. A method whose
 * exceptions are null prints throws [].
 */
private fun printSkeleton(klass: JavaClass, out: PrintStream) {
    out.println("${klass.kind} ${klass.name} (${klass.version}) ${klass.qualifiers}")
    out.println("  supers: ${klass.supers}; interfaces: ${klass.interfaces}; outer: ${klass.outerClass}")
    klass.annotations.forEach { out.println("  annotation $it") }
    klass.fields.forEach {
        out.println("  field ${it.qualifiers} ${it.name} ${it.descriptor} ${it.annotations}")
    }
    klass.methods.forEach {
        out.println("  method ${it.qualifiers} ${it.name} ${it.descriptor} throws ${it.exceptions ?: "[]"} ${it.annotations}")
        out.println("    invokes: ${it.invokedMethods}")
        out.println("    accesses: ${it.accessedFields}")
        out.println("    instantiates: ${it.instantiatedTypes}")
    }
}
