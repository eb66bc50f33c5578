package com.dorvovia.starledger.ui

/**
 * Holds one ledger row: id, show flag, title, subtitle, amount and date.
 */
internal data class LedgerLine(val id: String, val isShow: Boolean, val title: String, val sub: String, val amount: Double, val date: String)
