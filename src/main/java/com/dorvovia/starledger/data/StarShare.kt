/*
 * Holds a star's merch, show and total amounts plus a whole-number percent.
 */
package com.dorvovia.starledger.data

data class StarShare(
    val starId: String,
    val name: String,
    val followed: Boolean,
    val merchAmount: Double,
    val showAmount: Double,
    val totalAmount: Double,
    val percent: Int
)
