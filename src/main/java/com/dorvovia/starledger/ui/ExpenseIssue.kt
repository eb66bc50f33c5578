/*
 * Couples one ExpenseField with a free-text message, compared by value.
 */
package com.dorvovia.starledger.ui

data class ExpenseIssue(val field: ExpenseField, val message: String)
