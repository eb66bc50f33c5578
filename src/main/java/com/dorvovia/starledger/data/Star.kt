/*
 * Describes one followed star as an immutable value record that can be serialized.
 */
package com.dorvovia.starledger.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that is missing any key.
 */
@Serializable
data class Star(
    val starId: String = "",
    val name: String = "",
    val avatar: String = "",
    val group: String = "",
    val tags: List<String> = emptyList(),
    val note: String = "",
    val hot: Double = 0.0,
    val followAt: Long = 0,
    val images: List<String> = emptyList()
)
