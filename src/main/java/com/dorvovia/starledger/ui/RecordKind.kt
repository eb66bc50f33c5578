/*
 * Enumerates the two record kinds, MERCH and SHOW, as a closed set.
 */
package com.dorvovia.starledger.ui

enum class RecordKind { MERCH, SHOW }
