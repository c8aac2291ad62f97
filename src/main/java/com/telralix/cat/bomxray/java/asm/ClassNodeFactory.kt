/*
 * Builds ASM ClassNodes from raw bytes, files or loaded classes, and every source ends up in
 * create(filename, ByteSource). The bytes go through two passes: transform parses them, rewrites
 * each method and writes them back out, and then the result is parsed again into the node that is
 * returned. When a log level is set and enabled, the finished node is dumped as text.
 */
package com.telralix.cat.bomxray.java.asm

import com.google.common.io.ByteSource
import com.google.common.io.Files
import com.telralix.cat.bomxray.common.ClassByteSource
import com.telralix.cat.bomxray.common.log.Level
import com.telralix.cat.bomxray.common.text.Snippet

import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

import kotlin.reflect.KClass

import mu.KotlinLogging

import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.commons.JSRInlinerAdapter
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.util.TraceClassVisitor
import org.springframework.stereotype.Component

@Component
class ClassNodeFactory(private val parsingOptions: Int = DEFAULT_PARSING_OPTIONS, private val level: Level? = null) {
  companion object {
    /**
     * Zero means no ASM reader flags are set, so code, debug info and frames are all read.
     */
    const val DEFAULT_PARSING_OPTIONS = 0

    private val log = KotlinLogging.logger {}
  }

  fun create(filename: String, input: ByteSource): ClassNode {
    log.trace { "Reading class: $filename; parsing-options: $parsingOptions" }
    val classNode = ClassNode()

    transform(input).openStream().use { stream ->
      val classReader = ClassReader(stream)
      classReader.accept(classNode, parsingOptions)
    }

    maybeTrace(classNode, filename)

    return classNode
  }

  private fun transform(input: ByteSource): ByteSource {
    val classNode = object: ClassNode(Opcodes.ASM9) {
      override fun visitMethod(
        access: Int, name: String, descriptor: String, signature: String?, exceptions: Array<out String>?
      ): MethodVisitor {
        var method: MethodVisitor = super.visitMethod(access, name, descriptor, signature, exceptions)
        // Unwrap JSR/RET by inlining
        if (this.version == Opcodes.V1_1 || this.version < Opcodes.V1_6) {
          method = JSRInlinerAdapter(method, access, name, descriptor, signature, exceptions)
        }
        // Expand IINC instructions
        method = IincExpander(method)
        return method
      }
    }

    input.openStream().use { stream ->
      val classReader = ClassReader(stream)
      classReader.accept(classNode, parsingOptions)
    }

    // COMPUTE_MAXS recomputes max stack and locals, which inlining and expansion can change;
    // frames are not recomputed.
    val classWriter = ClassWriter(ClassWriter.COMPUTE_MAXS)
    classNode.accept(classWriter)

    return ByteSource.wrap(classWriter.toByteArray())
  }

  private fun maybeTrace(classNode: ClassNode, filename: String) {
    // Tracing makes a full textual dump, so it runs only when a level is set and enabled.
    if (level != null && level.isEnabled(log)) {
      // Dump out the class using our custom textifier and the standard trace printer
      val buff = StringWriter()
      classNode.accept(TraceClassVisitor(null, OrderedLabelTextifier(classNode), PrintWriter(buff, true)))
      level.log(log, "$filename:${Snippet.apply(buff)}")
    }
  }

  /**
   * Only the file's base name is used as the label in log output.
   */
  fun create(file: File): ClassNode {
    val name = file.name
    val byteSource = Files.asByteSource(file)
    return create(name, byteSource)
  }

  fun create(klass: Class<*>): ClassNode {
    val name = ClassByteSource.fileNameOf(klass)
    val byteSource = ClassByteSource.create(klass)
    return create(name, byteSource)
  }

  fun create(klass: KClass<*>): ClassNode =
    create(klass.java)
}
