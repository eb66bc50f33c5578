/*
 * Holds one merchandise purchase record linked to a star, with pricing, purchase details, status,
 * images and timestamps, convertible to and from serialized form.
 */
package com.dorvovia.starledger.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding treats each key as optional and fills any absent one
 * with its default value.
 */
@Serializable
data class Merch(
    val id: String = "",
    val starId: String = "",
    val starName: String = "",
    val name: String = "",
    val category: String = "other",
    val categoryLabel: String = "其他",
    val price: Double = 0.0,
    val qty: Int = 1,
    val amount: Double = 0.0,
    val buyDate: String = "",
    val channel: String = "",
    val status: String = "owned",
    val statusLabel: String = "已到手",
    val note: String = "",
    val images: List<String> = emptyList(),
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L
)
