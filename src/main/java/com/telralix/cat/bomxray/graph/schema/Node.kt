package com.telralix.cat.bomxray.graph.schema

/**
 * The labels under which a node class is stored: its own label and the label of the family it
 * belongs to.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Node(val labels: Array<String>)
