/*
 * Pairs a nullable position with a ShowExpense draft; visible only inside this module.
 */
package com.dorvovia.starledger.ui

import com.dorvovia.starledger.data.ShowExpense

internal data class EditorTarget(val index: Int?, val draft: ShowExpense)
