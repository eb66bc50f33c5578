/*
 * Carries one show's details as nullable fields that all default to null, so partial input can
 * name only the fields it knows.
 */
package com.dorvovia.starledger.data

/**
 * As a data class it compares by field values and offers copy().
 */
data class ShowInput(
    val id: String? = null,
    val starId: String? = null,
    val starName: String? = null,
    val title: String? = null,
    val city: String? = null,
    val venue: String? = null,
    val date: String? = null,
    val seat: String? = null,
    val ticketCost: Double? = null,
    val travelCost: Double? = null,
    val hotelCost: Double? = null,
    val mealCost: Double? = null,
    val otherCost: Double? = null,
    val note: String? = null,
    val images: List<String>? = null,
    val expenses: List<ShowExpense>? = null
)
