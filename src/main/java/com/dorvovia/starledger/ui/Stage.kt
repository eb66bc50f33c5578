/*
 * Names the three stages of the AI quick-entry flow in GlobalAiEntry.
 */
package com.dorvovia.starledger.ui

internal enum class Stage { CHOOSE, INPUT, RESULT }
