/*
 * Singleton function object that ignores its argument, so every item gets the same result.
 */
package com.dorvovia.starledger.ui

import kotlin.jvm.internal.Lambda

// Default content type of the list items: always null.
object NullKeyLambda : Lambda<Any?>(1), (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
