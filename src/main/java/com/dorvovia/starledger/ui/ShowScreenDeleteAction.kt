/*
 * Click handler that marks a show as the pending delete target by writing it into shared
 * MutableState; nothing is removed here.
 */
package com.dorvovia.starledger.ui

import androidx.compose.runtime.MutableState

import com.dorvovia.starledger.data.Show

internal class ShowScreenDeleteAction(
    private val show: Show,
    private val deleteTarget: MutableState<Show?>,
) : () -> Unit {

    override fun invoke() {
        deleteTarget.value = show
    }
}
