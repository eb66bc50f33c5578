/*
 * Adapts a per-item key function to an index-based one, and an index outside items throws from the
 * list access.
 */
package com.dorvovia.starledger.ui

// Maps a list index to the key of the item at that index.
class ItemKeyLambda<T>(private val key: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
