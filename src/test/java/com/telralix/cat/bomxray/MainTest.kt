/*
 * Runs the command-line entry point end to end on a compiled fixture class, both as a loose file
 * and packed in a jar, and captures the output in memory. The tests check the exit status and
 * fragments of the printed skeleton and method bodies. They also check that missing input or an
 * unknown kind of file exits with status 2.
 */
package com.telralix.cat.bomxray

import com.telralix.cat.bomxray.fixtures.BoneLoops
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream

class MainTest {
    /**
     * Points to the fixture's class file on the test classpath; the !! fails the test at
     * construction if the resource cannot be found.
     */
    private val classFile = File(BoneLoops::class.java.getResource("BoneLoops.class")!!.toURI())

    /** The exit status of the start on [args], and what it printed. */
    private fun run(vararg args: String): Pair<Int, String> {
        val bytes = ByteArrayOutputStream()
        // Auto-flush is on so all output reaches the buffer before it is read, and use closes the
        // stream once start returns.
        val status = PrintStream(bytes, true).use { start(args.toList(), it) }
        return status to bytes.toString()
    }

    @Test
    fun `a class file prints its skeleton and the body of each method, loop heads marked`() {
        val (status, out) = run(classFile.path)

        assertEquals(0, status, out)
        assertTrue(out.contains("com.telralix.cat.bomxray.fixtures.BoneLoops"), out)
        assertTrue(out.contains(" nested "), out)
        assertTrue(Regex("body nested\\(I\\)I: \\d+ nodes, \\d+ edges").containsMatchIn(out), out)
        assertTrue(out.contains("L3 loop-head: if ("), out)
        assertTrue(out.contains("L9: return v1_0: int"), out)
    }

    @Test
    fun `a jar prints its classes and skips its other entries, and verification passes on a sound class`(@TempDir dir: File) {
        val jar = File(dir, "loops.jar")
        JarOutputStream(jar.outputStream()).use {
            it.putNextEntry(JarEntry("com/telralix/cat/bomxray/fixtures/BoneLoops.class"))
            it.write(classFile.readBytes())
            // A non-class entry, which the run must skip without printing it or failing.
            it.putNextEntry(JarEntry("README.txt"))
            it.write("not a class".toByteArray())
        }
        val (status, out) = run("--verify", jar.path)

        assertEquals(0, status, out)
        assertTrue(out.contains("body doAndContinue(I)I"), out)
        assertTrue(!out.contains("FAILED") && !out.contains("README"), out)
    }

    @Test
    fun `no file, a missing file or another kind of file end non-zero`(@TempDir dir: File) {
        // Status 2 covers both missing arguments and unusable files.
        assertEquals(2, run().first)
        assertEquals(2, run("--verify").first)
        assertEquals(2, run(File(dir, "Missing.class").path).first)
        assertEquals(2, run(File(dir, "notes.txt").apply { writeText("x") }.path).first)
    }
}
