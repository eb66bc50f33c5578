/*
 * Binds one show to the edit callback, so calling it passes that show's id.
 */
package com.dorvovia.starledger.ui

import com.dorvovia.starledger.data.Show

internal class ShowScreenEditAction(
    private val onEdit: (String) -> Unit,
    private val show: Show,
) : () -> Unit {

    override fun invoke() {
        onEdit(show.id)
    }
}
