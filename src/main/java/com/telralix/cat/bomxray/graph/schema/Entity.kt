package com.telralix.cat.bomxray.graph.schema

/**
 * Root of every node and edge type that a graph holds. Tags attach to entities (see the graph.tag
 * package). Equality is left to each class: edges keep identity, so one source and target pair may
 * carry several edges.
 */
interface Entity

/** A node of a graph. */
interface NodeEntity : Entity

/** An edge of a graph. */
interface EdgeEntity : Entity
