/*
 * Content-type function that returns null for every input, whatever item it gets.
 */
package com.dorvovia.starledger.ui

internal object ShowScreenNoContentType : (Any?) -> Nothing? {

    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
