/*
 * Builds an empty directed graph whose schema lists the instruction, label, frame-value and
 * metadata node types and the edge types that link them, and adds extension helpers that insert
 * those edges. Each helper builds a new edge entity, tags Control and Throws edges with the
 * control prefix and Data edges with the data prefix, and inserts it. Meta and Scope edges go
 * through maybeAddEdgeOfType, and the rest through addEdge. Every helper returns the edge it
 * built, so callers can tag or inspect it further.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.BoneExceptionHandler
import com.telralix.cat.bomxray.bone.BoneMethod
import com.telralix.cat.bomxray.bone.LocalVariableMetadata
import com.telralix.cat.bomxray.bone.Parameter
import com.telralix.cat.bomxray.bone.Returns
import com.telralix.cat.bomxray.bone.graph.Consumed
import com.telralix.cat.bomxray.bone.graph.Contains
import com.telralix.cat.bomxray.bone.graph.Control
import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.bone.graph.Creates
import com.telralix.cat.bomxray.bone.graph.Data
import com.telralix.cat.bomxray.bone.graph.DataTags
import com.telralix.cat.bomxray.bone.graph.DefUse
import com.telralix.cat.bomxray.bone.graph.Merged
import com.telralix.cat.bomxray.bone.graph.Meta
import com.telralix.cat.bomxray.bone.graph.Produced
import com.telralix.cat.bomxray.bone.graph.Scope
import com.telralix.cat.bomxray.bone.graph.Throws
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.bone.label.SpecialLabel
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.MutableGraphBuilder
import com.telralix.cat.bomxray.graph.index.TypeCollector
import com.telralix.cat.bomxray.graph.index.TypeIndex
import com.telralix.cat.bomxray.graph.maybeAddEdgeOfType
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.Entity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.schema.SchemaBuilder
import com.telralix.cat.bomxray.graph.tag.tag
import kotlin.reflect.full.isSuperclassOf

/**
 * Each call makes a new builder and schema, so every graph it returns starts out empty with the
 * same registered node and edge types.
 */
fun prototype(): MutableGraph<NodeEntity, EdgeEntity> {
    val graphBuilder = MutableGraphBuilder<NodeEntity, EdgeEntity>().apply {
        directed = true
        // Self loops let an edge point from a node back to itself.
        allowSelfLoops = true
        // Parallel edges let one pair of nodes be linked more than once, for example by a Control
        // edge and a Data edge in the same direction.
        allowParallelEdges = true
    }

    // build the schema for the list of types we can support
    val schema = SchemaBuilder().apply {
        node(BoneMethod::class)
        node(BoneExceptionHandler::class)
        node(LocalVariableMetadata::class)
        node(BoneLabel::class)
        node(SentinelLabel::class)
        node(SpecialLabel::class)
        node(Instruction::class)
        node(LabelInstruction::class)
        node(LocationInstruction::class)
        node(FrameInstruction::class)
        node(JumpInstruction::class)
        node(ReturnInstruction::class)
        node(ThrowInstruction::class)
        node(ParameterFrameValue::class)
        node(ReturnTypeFrameValue::class)
        node(ExceptionFrameValue::class)
        node(NewOperationFrameValue::class)
        node(CopyOperationFrameValue::class)
        node(UnaryOperationFrameValue::class)
        node(BinaryOperationFrameValue::class)
        node(TernaryOperationFrameValue::class)
        node(NaryOperationFrameValue::class)
        node(ReturnOperationFrameValue::class)

        edge(Parameter::class)
        edge(Returns::class)
        edge(Meta::class)
        edge(Scope::class)
        edge(Control::class)
        edge(Throws::class)
        edge(Data::class)
        edge(Creates::class)
        edge(Contains::class)
        edge(Consumed::class)
        edge(Produced::class)
        edge(Merged::class)
        edge(DefUse::class)
    }.build()

    graphBuilder.schema = schema
    // The type index keeps only classes that Entity is a superclass of, meaning Entity itself and
    // its subtypes, and it filters out Any explicitly.
    graphBuilder.types =
        TypeIndex(TypeCollector.Builder()
            .filter { it != Any::class && Entity::class.isSuperclassOf(it) }
            .build())

    return graphBuilder.build()
}

fun MutableGraph<NodeEntity, EdgeEntity>.addContainsEdge(source: NodeEntity,
                                                         target: NodeEntity): Contains {
    // The also block adds the edge and then returns the same Contains instance, a pattern every
    // helper below repeats.
    return Contains().also { contains ->
        addEdge(source, target, contains)
    }
}

fun MutableGraph<NodeEntity, EdgeEntity>.addControlEdge(source: NodeEntity,
                                                        target: NodeEntity): Control {
    return Control().also { flowEdge ->
        flowEdge.tag(ControlTags.PREFIX)
        addEdge(source, target, flowEdge)
    }
}

fun MutableGraph<NodeEntity, EdgeEntity>.addCreatesEdge(source: NodeEntity,
                                                        target: NodeEntity): Creates {
    return Creates().also { edge ->
        addEdge(source, target, edge)
    }
}

fun MutableGraph<NodeEntity, EdgeEntity>.addDataEdge(source: NodeEntity,
                                                     target: NodeEntity): Data {
    return Data().also { dataEdge ->
        dataEdge.tag(DataTags.PREFIX)
        addEdge(source, target, dataEdge)
    }
}

fun MutableGraph<NodeEntity, EdgeEntity>.addMetaEdge(source: NodeEntity,
                                                     target: NodeEntity): Meta {
    // Unlike Contains, Control, Creates, Data and Throws, this edge is inserted through
    // maybeAddEdgeOfType, and the Meta built here is returned either way.
    return Meta().also { metaEdge ->
        maybeAddEdgeOfType(source, target, metaEdge)
    }
}

fun MutableGraph<NodeEntity, EdgeEntity>.addScopeEdge(source: NodeEntity,
                                                      target: NodeEntity): Scope {
    // Scope edges take the same maybeAddEdgeOfType path as Meta edges, not plain addEdge.
    return Scope().also { scopeEdge ->
        maybeAddEdgeOfType(source, target, scopeEdge)
    }
}

fun MutableGraph<NodeEntity, EdgeEntity>.addThrowsEdge(source: NodeEntity,
                                                       target: NodeEntity): Throws {
    return Throws().also { throwsEdge ->
        throwsEdge.tag(ControlTags.PREFIX)
        addEdge(source, target, throwsEdge)
    }
}
