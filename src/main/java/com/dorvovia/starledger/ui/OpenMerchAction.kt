/*
 * Zero-argument callback that passes the captured merch's id to onOpen.
 */
package com.dorvovia.starledger.ui

import com.dorvovia.starledger.data.Merch

internal class OpenMerchAction(private val onOpen: (String) -> Unit, private val merch: Merch) : () -> Unit {
    override fun invoke() {
            onOpen(merch.id)
    }
}
