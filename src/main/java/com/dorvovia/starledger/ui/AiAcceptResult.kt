/*
 * Holds what an accepted AI suggestion yields: field values by key, expenses and occurrences, each
 * empty by default.
 */
package com.dorvovia.starledger.ui

import com.dorvovia.starledger.data.AiProxyClient
import com.dorvovia.starledger.data.ShowExpense

data class AiAcceptResult(
    val fields: Map<String, String> = emptyMap(),
    val expenses: List<ShowExpense> = emptyList(),
    val occurrences: List<AiProxyClient.SuggestOccurrence> = emptyList(),
)
