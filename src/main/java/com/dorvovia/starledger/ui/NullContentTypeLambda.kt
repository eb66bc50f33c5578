/*
 * Singleton function object that ignores its argument, so every item gets the same result.
 */
package com.dorvovia.starledger.ui

// Default content type of the list items: always null.
object NullContentTypeLambda : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
