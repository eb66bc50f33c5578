/*
 * Pairs a tab label and target screen with idle and active icons.
 */
package com.dorvovia.starledger.ui

internal data class TabItem(val label: String, val screen: Screen, val icon: VibeGlyph, val iconActive: VibeGlyph)
