/*
 * Declares a contract that turns an ASM tree AnnotationNode into a SkeletonAnnotation.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.SkeletonAnnotation
import org.objectweb.asm.tree.AnnotationNode

interface AnnotationFactory {

    fun create(source: AnnotationNode): SkeletonAnnotation
}
