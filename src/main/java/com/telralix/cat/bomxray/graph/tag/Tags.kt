/*
 * Keeps a weak-keyed concurrent map from each entity to a name-keyed map of its tags. Every
 * per-entity map is guarded by synchronizing on itself. The readers return false, null or an empty
 * set for an entity that was never tagged.
 */
package com.telralix.cat.bomxray.graph.tag

import com.google.common.collect.MapMaker
import com.telralix.cat.bomxray.graph.schema.Entity
import java.util.concurrent.ConcurrentMap

/**
 * The tags of each entity, keyed by the entity's identity (not its equals) and held only as long as
 * the entity lives. A tag replaces the tag of the same name.
 */
private val store: ConcurrentMap<Entity, MutableMap<String, Tag>> = MapMaker().weakKeys().makeMap()

/** Attach [tags] to this entity and return it, so calls chain. */
fun <T : Entity> T.tag(vararg tags: Tag): T {
    // computeIfAbsent creates the per-entity map at most once, even when several threads tag the
    // same entity at the same time.
    val map = store.computeIfAbsent(this) { LinkedHashMap() }
    synchronized(map) { tags.forEach { map[it.name] = it } }
    return this
}

/** True if any of [tags] is attached to this entity, matched by name. */
fun Entity.hasTag(vararg tags: Tag): Boolean {
    val map = store[this] ?: return false
    return synchronized(map) { tags.any { it.name in map } }
}

/** The attached tag with the name of [tag], with its value, or null. */
fun Entity.getTag(tag: Tag): Tag? {
    val map = store[this] ?: return null
    return synchronized(map) { map[tag.name] }
}

/** The tags attached to this entity. */
val Entity.tags: Set<Tag>
    get() {
        val map = store[this] ?: return emptySet()
        // The values are copied under the lock, so the returned set does not change when tags are
        // added later.
        return synchronized(map) { map.values.toSet() }
    }
