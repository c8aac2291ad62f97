/*
 * Pairs a platform with a version name and prints them space-separated, as in "JVM V17".
 */
package com.telralix.cat.bomxray.skeleton

/**
 * The platform a class was compiled for and its version there, e.g. JVM V1.8.
 */
data class ClassVersion(val platform: String, val name: String) {
    override fun toString(): String = "$platform $name"
}
