/*
 * Fixed set of nine field identifiers, declared in the order shown.
 */
package com.dorvovia.starledger.ui

enum class ExpenseField {
    AMOUNT, FROM_CITY, TO_CITY, START_DATE, END_DATE, CHECK_IN, CHECK_OUT, SPEND_DATE, CITY,
}
