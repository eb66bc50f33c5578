/*
 * Callback that only stores the captured merch in the shared deleteTarget state and deletes
 * nothing itself.
 */
package com.dorvovia.starledger.ui

import androidx.compose.runtime.MutableState
import com.dorvovia.starledger.data.Merch

internal class DeleteMerchAction(private val merch: Merch, private val deleteTarget: MutableState<Merch?>) : () -> Unit {
    override fun invoke() {
            deleteTarget.value = merch
    }
}
