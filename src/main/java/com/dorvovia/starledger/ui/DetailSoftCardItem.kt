/*
 * Wraps one group of ledger lines in a soft card so it can be used as a lazy-list item.
 */
package com.dorvovia.starledger.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * Both edit callbacks pass unchanged to the card content builder along with the group.
 */
internal fun DetailSoftCardItem(
    group: List<LedgerLine>,
    onEditShow: (String) -> Unit,
    onEditMerch: (String) -> Unit,
): @Composable LazyItemScope.() -> Unit = {
    SoftCard(padding = 4.dp, content = DetailSoftCardContent(group, onEditShow, onEditMerch))
}

/**
 * The card body: the group's rows stacked by LedgerLinesColumn, each row opening its editor.
 */
internal fun DetailSoftCardContent(
    group: List<LedgerLine>,
    onEditShow: (String) -> Unit,
    onEditMerch: (String) -> Unit,
): @Composable ColumnScope.() -> Unit = {
    LedgerLinesColumn(group, onEditShow, onEditMerch)
}
