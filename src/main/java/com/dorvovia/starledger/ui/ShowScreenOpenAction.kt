/*
 * Binds one show to the open callback, so calling it passes that show's id.
 */
package com.dorvovia.starledger.ui

import com.dorvovia.starledger.data.Show

internal class ShowScreenOpenAction(
    private val onOpen: (String) -> Unit,
    private val show: Show,
) : () -> Unit {

    override fun invoke() {
        onOpen(show.id)
    }
}
