/*
 * Turns class entries of a container into skeleton classes by parsing the entry bytes into an ASM
 * ClassNode and building a skeleton from it. Prototype scope gives each injection its own
 * instance, so a consumer set on one stays with it.
 */
package com.telralix.cat.bomxray.java.asm

import com.telralix.cat.bomxray.container.ContainerEntry
import com.telralix.cat.bomxray.java.asm.skeleton.ClassFactory
import com.telralix.cat.bomxray.skeleton.SkeletonClass
import com.telralix.cat.bomxray.workspace.inspect.InspectorSupport

import java.util.function.BiConsumer

import javax.inject.Inject

import org.objectweb.asm.tree.ClassNode
import org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

@Component
@Scope(SCOPE_PROTOTYPE)
class ClassInspector(
  @Inject private val classNodeFactory: ClassNodeFactory,
  @Inject private val classFactory: ClassFactory,
): InspectorSupport() {
  var consumer: BiConsumer<SkeletonClass, ClassNode>? = null

  /**
   * Entries under META-INF/versions/ are multi-release variants and are skipped.
   */
  override fun accept(entry: ContainerEntry): Boolean =
    entry.type.isKlass && !entry.path.startsWith("META-INF/versions/")

  override fun extract(entry: ContainerEntry): SkeletonClass {
    val classNode = classNodeFactory.create(
      filename = entry.path,
      input = entry.bytes
    )

    val klass = classFactory.create(classNode)

    // The optional consumer gets the skeleton and its node before the skeleton is returned.
    consumer?.accept(klass, classNode)

    return klass
  }
}
