/*
 * Turns the annotations ASM stores on a class, field or method node into one set of
 * SkeletonAnnotations. Each public create overload passes the node's four annotation lists to
 * collect, which maps every present list through the factory's own create and merges the results.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.SkeletonAnnotation
import org.objectweb.asm.tree.AnnotationNode
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.FieldNode
import org.objectweb.asm.tree.MethodNode
import org.objectweb.asm.tree.TypeAnnotationNode

/**
 * [ClassNode] annotation collection extension method.
 */
fun AnnotationFactory.create(node: ClassNode): Set<SkeletonAnnotation> {
    // The argument order fixes the set order: visible before invisible, and plain annotations
    // before type annotations.
    return collect(
        this,
        node.visibleAnnotations,
        node.invisibleAnnotations,
        node.visibleTypeAnnotations,
        node.invisibleTypeAnnotations
    )
}

/**
 * [FieldNode] annotation collection extension method.
 */
fun AnnotationFactory.create(node: FieldNode): Set<SkeletonAnnotation> {
    return collect(
        this,
        node.visibleAnnotations,
        node.invisibleAnnotations,
        node.visibleTypeAnnotations,
        node.invisibleTypeAnnotations
    )
}

/**
 * [MethodNode] annotation collection extension method.
 */
fun AnnotationFactory.create(node: MethodNode): Set<SkeletonAnnotation> {
    return collect(
        this,
        node.visibleAnnotations,
        node.invisibleAnnotations,
        node.visibleTypeAnnotations,
        node.invisibleTypeAnnotations
    )
}

/**
 * Each list is null when ASM found no annotations of that kind, and such lists are skipped.
 */
private fun collect(
    factory: AnnotationFactory,
    visibleAnnotations: List<AnnotationNode>?,
    invisibleAnnotations: List<AnnotationNode>?,
    visibleTypeAnnotations: List<TypeAnnotationNode>?,
    invisibleTypeAnnotations: List<TypeAnnotationNode>?
): Set<SkeletonAnnotation> {
    // Insertion order follows the order of the arguments below, and equal SkeletonAnnotations
    // collapse into one.
    val annotations = LinkedHashSet<SkeletonAnnotation>()

    // factory::create resolves to the AnnotationFactory overload taking an AnnotationNode, not to
    // the node-level create extensions in this file.
    visibleAnnotations?.mapTo(annotations, factory::create)
    invisibleAnnotations?.mapTo(annotations, factory::create)
    // TypeAnnotationNode extends AnnotationNode, so the same create handles type annotations.
    visibleTypeAnnotations?.mapTo(annotations, factory::create)
    invisibleTypeAnnotations?.mapTo(annotations, factory::create)

    // With no annotations, the immutable emptySet is returned instead of the empty mutable set.
    return if (annotations.isNotEmpty()) {
        // The set returned is the LinkedHashSet built here, typed only as a read-only Set.
        annotations
    } else {
        emptySet()
    }
}
