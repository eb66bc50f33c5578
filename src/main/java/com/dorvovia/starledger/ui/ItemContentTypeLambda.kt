/*
 * Index-to-item adapter for content types, so every index passed in must lie within items.
 */
package com.dorvovia.starledger.ui

// Maps a list index to the content type of the item at that index.
class ItemContentTypeLambda(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
