/*
 * Mutable holder for one field's skeleton data, attached to its JavaClass through declaringClass.
 */
package com.telralix.cat.bomxray.java.skeleton

import com.telralix.cat.bomxray.skeleton.FieldDescriptor
import com.telralix.cat.bomxray.skeleton.FieldName
import com.telralix.cat.bomxray.skeleton.GenericSignature
import com.telralix.cat.bomxray.skeleton.Qualifiers
import com.telralix.cat.bomxray.skeleton.SkeletonAnnotation

/**
 * A field of a [JavaClass]. Equality is identity; toString names the declaring class only.
 */
class JavaField {
    lateinit var declaringClass: JavaClass
    var qualifiers: Qualifiers = Qualifiers.empty()
    lateinit var name: FieldName
    lateinit var descriptor: FieldDescriptor
    var genericSignature: GenericSignature? = null
    var annotations: Set<SkeletonAnnotation> = emptySet()

    /**
     * Renders as qualifiers then ClassName.field:descriptor; trimStart drops the leading space
     * when the qualifiers text is blank, and an unset lateinit property makes this throw.
     */
    override fun toString(): String = "$qualifiers ${declaringClass.name}.$name:$descriptor".trimStart()
}
