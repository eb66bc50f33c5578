/*
 * Holds one merch record's fields, all nullable and defaulting to null, so an input can carry only
 * the fields it sets.
 */
package com.dorvovia.starledger.data

data class MerchInput(
    val id: String? = null,
    val starId: String? = null,
    val starName: String? = null,
    val name: String? = null,
    val category: String? = null,
    val price: Double? = null,
    val qty: Double? = null,
    val buyDate: String? = null,
    val channel: String? = null,
    val status: String? = null,
    val note: String? = null,
    val images: List<String>? = null,
)
