/*
 * Adapts a per-item key function to an index-based one, and an index outside items throws from the
 * list access.
 */
package com.dorvovia.starledger.ui

import kotlin.jvm.internal.Lambda

// Maps a list index to the key of the item at that index.
class ItemKeyLambda(private val key: (Any?) -> Any?, private val items: List<Any?>) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
