/*
 * Mutable holder for one class's skeleton data, set property by property; JavaField and JavaMethod
 * refer back to it through declaringClass.
 */
package com.telralix.cat.bomxray.java.skeleton

import com.telralix.cat.bomxray.skeleton.ClassKind
import com.telralix.cat.bomxray.skeleton.ClassName
import com.telralix.cat.bomxray.skeleton.ClassVersion
import com.telralix.cat.bomxray.skeleton.GenericSignature
import com.telralix.cat.bomxray.skeleton.Qualifiers
import com.telralix.cat.bomxray.skeleton.SkeletonAnnotation
import com.telralix.cat.bomxray.skeleton.SkeletonClass

/**
 * The skeleton of a Java class, filled by the class factory. Equality is identity, since fields and methods point
 * back here.
 */
class JavaClass : SkeletonClass {
    /**
     * version, kind and name are lateinit: reading one before it is set throws
     * UninitializedPropertyAccessException, and toString reads kind and name.
     */
    lateinit var version: ClassVersion
    lateinit var kind: ClassKind
    var qualifiers: Qualifiers = Qualifiers.empty()
    override lateinit var name: ClassName
    var genericSignature: GenericSignature? = null
    /**
     * The set properties are non-null and start as empty sets.
     */
    var supers: Set<ClassName> = emptySet()
    var interfaces: Set<ClassName> = emptySet()
    var outerClass: ClassName? = null
    var sourceFilename: String? = null
    var annotations: Set<SkeletonAnnotation> = emptySet()
    var fields: Set<JavaField> = emptySet()
    var methods: Set<JavaMethod> = emptySet()

    override fun toString(): String = "$kind $name"
}
