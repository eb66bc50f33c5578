/*
 * Zero-argument callback that passes the captured merch's id to onEdit.
 */
package com.dorvovia.starledger.ui

import com.dorvovia.starledger.data.Merch

internal class EditMerchAction(private val onEdit: (String) -> Unit, private val merch: Merch) : () -> Unit {
    override fun invoke() {
            onEdit(merch.id)
    }
}
