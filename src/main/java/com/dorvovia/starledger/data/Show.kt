package com.dorvovia.starledger.data

import kotlinx.serialization.Serializable

/**
 * 一场演出。归属某个明星。
 */
@Serializable
data class Show(
    val id: String = "",
    val starId: String = "",
    val starName: String = "",
    val title: String = "",
    val city: String = "",
    val venue: String = "",
    val date: String = "",
    val seat: String = "",
    val ticketCost: Double = 0.0,   // 票费
    val travelCost: Double = 0.0,   // 车旅费
    val hotelCost: Double = 0.0,    // 住宿
    val mealCost: Double = 0.0,     // 餐饮
    val otherCost: Double = 0.0,    // 其它
    val amount: Double = 0.0,
    val note: String = "",
    val expenses: List<ShowExpense> = emptyList(),
    val images: List<String> = emptyList(),
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
) {
    /** 票费、车旅费、住宿、餐饮、其它五项开销的合计 */
    fun costSum(): Double = Format.round2(ticketCost + travelCost + hotelCost + mealCost + otherCost)
}
