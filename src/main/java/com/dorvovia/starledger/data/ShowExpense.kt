package com.dorvovia.starledger.data

import kotlinx.serialization.Serializable

/**
 * 一条演出支出。
 */
@Serializable
data class ShowExpense(
    val id: String = "",
    val type: String = "other",
    val label: String = "其他",      // 显示名
    val bucket: String = "otherCost",

    val amount: Double = 0.0,
    val date: String = "",

    val fromCity: String = "",
    val toCity: String = "",
    val startTime: String = "",
    val endTime: String = "",

    val city: String = "",
    val showCity: String = "",
    val checkIn: String = "",
    val checkOut: String = "",

    val note: String = "",
)
