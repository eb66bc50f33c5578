/*
 * Key and label pair, with a count that defaults to zero.
 */
package com.dorvovia.starledger.ui

data class FilterOption(val key: String, val label: String, val count: Int = 0)
