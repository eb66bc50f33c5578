/*
 * Immutable value holding a title plus three optional keys, each null by default.
 */
package com.dorvovia.starledger.ui

data class DetailFilter(
    val title: String,
    val starId: String? = null,
    val month: String? = null,
    val only: String? = null,
)
