/*
 * Mutable holder for one method's skeleton data and the types, fields and methods its code
 * references, attached to its JavaClass through declaringClass.
 */
package com.telralix.cat.bomxray.java.skeleton

import com.telralix.cat.bomxray.java.type.JavaType
import com.telralix.cat.bomxray.skeleton.ClassName
import com.telralix.cat.bomxray.skeleton.FieldSignature
import com.telralix.cat.bomxray.skeleton.GenericSignature
import com.telralix.cat.bomxray.skeleton.MethodDescriptor
import com.telralix.cat.bomxray.skeleton.MethodInvoke
import com.telralix.cat.bomxray.skeleton.MethodName
import com.telralix.cat.bomxray.skeleton.Qualifiers
import com.telralix.cat.bomxray.skeleton.SkeletonAnnotation

/**
 * A method of a [JavaClass] with what its code references. [exceptions] is null when the class file lists none.
 * Equality is identity; toString names the declaring class only.
 */
class JavaMethod {
    lateinit var declaringClass: JavaClass
    var qualifiers: Qualifiers = Qualifiers.empty()
    lateinit var name: MethodName
    lateinit var descriptor: MethodDescriptor
    var genericSignature: GenericSignature? = null
    var exceptions: Set<ClassName>? = null
    var annotations: Set<SkeletonAnnotation> = emptySet()
    var instantiatedTypes: Set<JavaType> = emptySet()
    var accessedFields: Set<FieldSignature> = emptySet()
    /**
     * invokedMethods is a List, so it keeps order and repeated calls, unlike the sets above.
     */
    var invokedMethods: List<MethodInvoke> = emptyList()

    /**
     * The descriptor follows the name with no separator, and trimStart drops the leading space
     * when the qualifiers text is blank; an unset lateinit property makes this throw.
     */
    override fun toString(): String = "$qualifiers ${declaringClass.name}.$name$descriptor".trimStart()
}
