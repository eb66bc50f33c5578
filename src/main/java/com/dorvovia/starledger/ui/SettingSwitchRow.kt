/*
 * Holds eight captured arguments and, when invoked with a Composer and an Int, calls
 * settingSwitchRowContent with all of them in the same order.
 */
package com.dorvovia.starledger.ui

import androidx.compose.runtime.Composer

/** Wrapper adapting settingSwitchRowContent to a (Composer, Int) function. */
class SettingSwitchRow(
    private val title: String,
    private val desc: String,
    private val disabledNote: String,
    private val checked: Boolean,
    private val enabled: Boolean,
    private val onChange: (Boolean) -> Unit,
    private val changed: Int,
    private val default: Int,
) : (Composer, Int) -> Unit {
    /**
     * The captured values stay fixed across calls; only composer and flags change.
     */
    override fun invoke(composer: Composer, flags: Int) {
        settingSwitchRowContent(title, desc, disabledNote, checked, enabled, onChange, changed, default, composer, flags)
    }
}
