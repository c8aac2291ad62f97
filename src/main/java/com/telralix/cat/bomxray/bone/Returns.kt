package com.telralix.cat.bomxray.bone

import com.telralix.cat.bomxray.graph.schema.EdgeEntity

/** Joins the value of a method's return type to the method. */
class Returns : EdgeEntity
