/*
 * Maps a list index to the key of the item at that index; an index outside items throws.
 */
package com.dorvovia.starledger.ui

internal class ShowScreenItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
