/*
 * A Spring component that builds MethodContext objects, mapping ASM types through JavaTypeFactory.
 * Parameters and the return type are parsed from the method descriptor, e.g.
 * (ILjava/lang/String;)V gives int and String, then void.
 */
package com.telralix.cat.bomxray.java.asm

import com.telralix.cat.bomxray.java.asm.skeleton.JavaTypeFactory
import org.objectweb.asm.Type
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.MethodNode
import org.springframework.stereotype.Component

@Component
class MethodContextFactory(private val typeFactory: JavaTypeFactory) {
  fun create(className: String, method: MethodNode): MethodContext {
    // Expects an internal name such as java/lang/String.
    val declaringClass = typeFactory.create(Type.getObjectType(className))
    val parameters = Type.getArgumentTypes(method.desc).map { typeFactory.create(it) }
    val returns = typeFactory.create(Type.getReturnType(method.desc))
    return MethodContext(declaringClass, method, parameters, returns)
  }

  fun create(klass: ClassNode, method: MethodNode): MethodContext {
    return create(klass.name, method)
  }
}
