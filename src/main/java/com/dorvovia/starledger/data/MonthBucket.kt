/*
 * Monthly total whose amount, count and percent start at zero and change in place.
 */
package com.dorvovia.starledger.data

data class MonthBucket(
    val ym: String,
    val label: String,
    var amount: Double = 0.0,
    var count: Int = 0,
    var percent: Int = 0,
)
