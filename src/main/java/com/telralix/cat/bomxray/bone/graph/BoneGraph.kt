/*
 * Sets up the graph that holds a method's bone form and supplies helpers for adding its edges.
 * prototype builds an empty directed multigraph whose schema lists every bone node and edge class
 * plus the type node classes of the given JavaTypes. Each add helper creates a fresh edge object,
 * tags it where its kind needs that, adds it, and returns it so callers can add more tags.
 * Control, Throws, Data and Contains edges are always added, so repeats make parallel edges. Meta
 * and Scope edges go through maybeAddEdgeOfType instead.
 */
package com.telralix.cat.bomxray.bone.graph

import com.telralix.cat.bomxray.bone.BoneExceptionHandler
import com.telralix.cat.bomxray.bone.BoneMethod
import com.telralix.cat.bomxray.bone.LocalVariableMetadata
import com.telralix.cat.bomxray.bone.expression.FieldExpression
import com.telralix.cat.bomxray.bone.expression.OperationExpression
import com.telralix.cat.bomxray.bone.expression.StandardInvokeExpression
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.bone.label.SpecialLabel
import com.telralix.cat.bomxray.bone.statement.ArrayStoreStatement
import com.telralix.cat.bomxray.bone.statement.AssignStatement
import com.telralix.cat.bomxray.bone.statement.BoneLocation
import com.telralix.cat.bomxray.bone.statement.GotoStatement
import com.telralix.cat.bomxray.bone.statement.IfStatement
import com.telralix.cat.bomxray.bone.statement.InvokeStatement
import com.telralix.cat.bomxray.bone.statement.MonitorStatement
import com.telralix.cat.bomxray.bone.statement.ReturnStatement
import com.telralix.cat.bomxray.bone.statement.SwitchStatement
import com.telralix.cat.bomxray.bone.statement.ThrowStatement
import com.telralix.cat.bomxray.bone.value.ConstantValue
import com.telralix.cat.bomxray.bone.value.ExceptionValue
import com.telralix.cat.bomxray.bone.value.NullValue
import com.telralix.cat.bomxray.bone.value.ReferenceValue
import com.telralix.cat.bomxray.bone.variable.LocalVariable
import com.telralix.cat.bomxray.bone.variable.TemporaryVariable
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
import com.telralix.cat.bomxray.java.type.JavaTypes
import com.telralix.cat.bomxray.skeleton.FieldSignature
import com.telralix.cat.bomxray.skeleton.MethodSignature
import kotlin.reflect.full.isSuperclassOf

/**
 * Builds an empty directed graph whose schema lists every node and edge type a bone graph may
 * hold: statements, values, labels, handlers, signatures and the Java type nodes of [types]. Self
 * loops and parallel edges are allowed, so an if statement whose jump and fall-through reach one
 * statement keeps both edges.
 */
fun prototype(types: JavaTypes): MutableGraph<NodeEntity, EdgeEntity> {
    // Directed, with self loops and parallel edges allowed: a statement may jump to itself, and
    // two edges of one kind may join the same pair.
    val graphBuilder = MutableGraphBuilder<NodeEntity, EdgeEntity>().apply {
        directed = true
        allowSelfLoops = true
        allowParallelEdges = true
    }

    // A node or edge class is unknown to this schema until it is listed here, so a new statement,
    // value, label or expression class needs its own line.
    val schema = SchemaBuilder().apply {
        node(BoneMethod::class)
        node(BoneExceptionHandler::class)
        node(LocalVariableMetadata::class)
        node(BoneLocation::class)
        node(BoneLabel::class)
        node(SentinelLabel::class)
        node(SpecialLabel::class)
        node(ArrayStoreStatement::class)
        node(AssignStatement::class)
        node(GotoStatement::class)
        node(IfStatement::class)
        node(InvokeStatement::class)
        node(MonitorStatement::class)
        node(ReturnStatement::class)
        node(SwitchStatement::class)
        node(ThrowStatement::class)
        node(ConstantValue::class)
        node(ExceptionValue::class)
        node(NullValue::class)
        node(ReferenceValue::class)
        node(LocalVariable::class)
        node(TemporaryVariable::class)
        node(FieldExpression::class)
        node(OperationExpression::class)
        node(StandardInvokeExpression::class)
        node(MethodSignature::class)
        node(MethodSignature.Parameter::class)
        node(MethodSignature.Return::class)
        node(FieldSignature::class)
        // The type nodes depend on the JavaTypes passed in, so two calls with different type
        // models give different schemas.
        types.nodeClasses.forEach { node(it) }

        // Seven edge kinds: normal and exceptional control flow, data flow, containment, scope,
        // meta and type links.
        edge(Control::class)
        edge(Throws::class)
        edge(Data::class)
        edge(Contains::class)
        edge(Scope::class)
        edge(Meta::class)
        edge(TypeOf::class)
    }.build()

    graphBuilder.schema = schema
    // The index covers entity classes only: Any is excluded, and so is every class that is not
    // Entity or a subclass of it.
    graphBuilder.types =
        TypeIndex(TypeCollector.Builder()
            .filter { it != Any::class && Entity::class.isSuperclassOf(it) }
            .build())

    // The graph is built from the settings above; no node or edge is added here.
    return graphBuilder.build()
}

/** Adds a new Contains edge; calling twice for one pair leaves two parallel edges. */
fun MutableGraph<NodeEntity, EdgeEntity>.addContainsEdge(source: NodeEntity,
                                                         target: NodeEntity): Contains {
    // The edge is added untagged; callers tag the returned edge when they need to.
    return Contains().also { contains ->
        addEdge(source, target, contains)
    }
}

/**
 * Every Control edge carries ControlTags.PREFIX and is always added. A second call for the same
 * pair therefore adds a second edge, which is how an if statement whose jump and fall-through
 * reach one statement keeps both.
 */
fun MutableGraph<NodeEntity, EdgeEntity>.addControlEdge(source: NodeEntity,
                                                        target: NodeEntity): Control {
    return Control().also { flowEdge ->
        flowEdge.tag(ControlTags.PREFIX)
        addEdge(source, target, flowEdge)
    }
}

/**
 * Every Data edge carries DataTags.PREFIX and, like Control edges, is always added, parallel edges
 * included.
 */
fun MutableGraph<NodeEntity, EdgeEntity>.addDataEdge(source: NodeEntity,
                                                     target: NodeEntity): Data {
    return Data().also { dataEdge ->
        dataEdge.tag(DataTags.PREFIX)
        addEdge(source, target, dataEdge)
    }
}

/**
 * Adds a Meta edge unless one already joins the pair. The new edge object is returned either way,
 * so a tag put on it is lost when it was not added.
 */
fun MutableGraph<NodeEntity, EdgeEntity>.addMetaEdge(source: NodeEntity,
                                                     target: NodeEntity): Meta {
    return Meta().also { metaEdge ->
        maybeAddEdgeOfType(source, target, metaEdge)
    }
}

/** Adds a Scope edge unless one already joins the pair; see [addMetaEdge]. */
fun MutableGraph<NodeEntity, EdgeEntity>.addScopeEdge(source: NodeEntity,
                                                      target: NodeEntity): Scope {
    return Scope().also { scopeEdge ->
        maybeAddEdgeOfType(source, target, scopeEdge)
    }
}

/**
 * Throws edges carry the control prefix too, so a search by that tag finds both normal and
 * exceptional flow.
 */
fun MutableGraph<NodeEntity, EdgeEntity>.addThrowsEdge(source: NodeEntity,
                                                       target: NodeEntity): Throws {
    return Throws().also { throwsEdge ->
        throwsEdge.tag(ControlTags.PREFIX)
        addEdge(source, target, throwsEdge)
    }
}
