/*
 * Lists the Kotlin class of every Java type node, including class, array and method types and the
 * String and Object types, so a bone graph can register them. Because the bean is
 * prototype-scoped, each injection gets its own instance.
 */
package com.telralix.cat.bomxray.java.type

import org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

/**
 * The Java type system handed to a bone graph: the classes of its type nodes.
 */
@Component
@Scope(SCOPE_PROTOTYPE)
class JavaTypes {
    val nodeClasses = listOf(
        JavaVoidType::class, JavaBooleanType::class, JavaByteType::class, JavaCharType::class, JavaShortType::class,
        JavaIntType::class, JavaLongType::class, JavaFloatType::class, JavaDoubleType::class, JavaNullType::class,
        JavaClassType::class, JavaObject::class, JavaString::class, JavaArrayType::class, JavaMethodType::class,
    )
}
