/*
 * Pairs a nullable position with a ShowExpense draft; visible only inside this file.
 */
package com.dorvovia.starledger.ui

import com.dorvovia.starledger.data.ShowExpense

private data class EditorTarget(val index: Int?, val draft: ShowExpense)
