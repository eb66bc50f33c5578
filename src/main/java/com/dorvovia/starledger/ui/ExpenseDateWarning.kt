/*
 * Value record of an index, two text labels and a day count.
 */
package com.dorvovia.starledger.ui

data class ExpenseDateWarning(
    val index: Int,
    val label: String,
    val fieldLabel: String,
    val days: Int,
)
