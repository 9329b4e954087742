/*
 * Small null-tolerant helpers for mutable collections: null elements are skipped, and removal by
 * predicate stops at the first match.
 */
package com.sendbird.calls.internal.util

internal fun MutableCollection<String>.addIfNotNull(element: String?) {
    element?.let { add(it) }
}

internal fun MutableCollection<String>.removeIfNotNull(element: String?) {
    element?.let { remove(it) }
}

/**
 * Removes the first element matching predicate and returns it, or returns null when none matches.
 */
internal fun <T> removeIfExists(collection: MutableCollection<T>, predicate: (T) -> Boolean): T? {
    val iterator = collection.iterator()
    while (iterator.hasNext()) {
        val element = iterator.next()
        if (predicate(element)) {
            iterator.remove()
            return element
        }
    }
    return null
}

/**
 * Without this, the extension and top-level function compile to the same JVM signature in one file
 * class.
 */
@JvmName("removeIfExistsIn")
internal fun <T> MutableCollection<T>.removeIfExists(predicate: (T) -> Boolean): T? = removeIfExists(this, predicate)
