/*
 * One entry of a directory or archive; the entry type's flag tells whether it is a class file.
 */
package com.telralix.cat.bomxray.container

import com.google.common.io.ByteSource

/**
 * An entry of a container (a directory or an archive): its [path] inside the container, its [type] and its
 * content.
 */
class ContainerEntry(val path: String, val type: EntryType, val bytes: ByteSource) {
    enum class EntryType(val isKlass: Boolean) {
        CLASS(true),
        OTHER(false),
    }

    /**
     * Prints only the path.
     */
    override fun toString(): String = path
}
