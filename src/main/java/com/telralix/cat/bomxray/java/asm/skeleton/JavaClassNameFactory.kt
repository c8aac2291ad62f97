/*
 * Turns a JVM type descriptor or an internal name into a ClassName carrying name, internal name,
 * descriptor and namespace. Descriptors are parsed with ASM and the injected JavaTypeFactory and
 * must denote a class or array type. Internal names are rewritten as plain strings. The ClassType
 * overload feeds its Java descriptor back into the same path.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.java.type.JavaArrayType
import com.telralix.cat.bomxray.java.type.JavaClassType
import com.telralix.cat.bomxray.java.type.JavaType
import com.telralix.cat.bomxray.java.type.java
import com.telralix.cat.bomxray.skeleton.ClassName
import com.telralix.cat.bomxray.skeleton.ClassNameFactory
import com.telralix.cat.bomxray.skeleton.type.ClassType
import org.objectweb.asm.Type
import org.springframework.stereotype.Component

@Component
public class JavaClassNameFactory(
  private val typeFactory: JavaTypeFactory
) : ClassNameFactory {
  override fun create(descriptorOrInternalName: String): ClassName {
    // Empty input is rejected with IllegalArgumentException before any parsing.
    require(descriptorOrInternalName.isNotEmpty())

    val name: String
    val internalName: String
    val descriptor: String

    // Only descriptors end with ';', e.g. "Ljava/lang/Object;" or "[Ljava/lang/String;", or start
    // with '[', e.g. "[I". Internal names like "java/lang/Object" never do.
    if (descriptorOrInternalName.endsWith(";") || descriptorOrInternalName.startsWith("[")) {
      descriptor = descriptorOrInternalName

      val atype = Type.getType(descriptor)
      val type: JavaType = typeFactory.create(atype)

      require(type is JavaClassType || type is JavaArrayType) {
        "Invalid descriptor for class-name: $descriptor"
      }

      // ASM gives "java/lang/String" for "Ljava/lang/String;", but for an array descriptor such as
      // "[I" it returns the descriptor itself as the internal name.
      internalName = atype.internalName
      name = type.name
    } else {
      internalName = descriptorOrInternalName
      // E.g. "java/lang/Object" becomes descriptor "Ljava/lang/Object;" and name
      // "java.lang.Object".
      descriptor = "L$descriptorOrInternalName;"

      name = descriptorOrInternalName.replace("/", ".")
    }

    val namespace = JavaClassType.namespaceOfOrNull(descriptor)

    return ClassName(name, internalName, descriptor, namespace)
  }

  public fun create(type: ClassType): ClassName = create(type.java.descriptor)
}
