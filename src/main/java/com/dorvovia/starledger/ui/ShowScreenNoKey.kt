/*
 * Key function that returns null for every input, whatever item it gets.
 */
package com.dorvovia.starledger.ui

internal object ShowScreenNoKey : (Any?) -> Nothing? {

    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
