/*
 * Renders one lazy-list summary row for merch: a SumLine fed the total amount, the item count, the
 * piece count and the formatted owned amount, then a 14dp gap.
 */
package com.dorvovia.starledger.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorvovia.starledger.data.Format
import com.dorvovia.starledger.data.Stats

internal class MerchSummaryItem(private val stats: Stats.MerchStats) : @Composable (LazyItemScope) -> Unit {
    /**
     * The LazyItemScope argument is unused, so the row reads only the stats captured at
     * construction.
     */
    @Composable override fun invoke(itemScope: LazyItemScope) {
    SumLine(
        eyebrow = "COLLECTION · 周边",
        amount = stats.amount,
        meta = "周边账本 · 共 ${stats.items} 条",
        chips = listOf("${stats.pieces} 件", "持有 ${Format.formatAmount(stats.ownedAmount)}"),
        modifier = Modifier.padding(top = 8.dp),
    )
    Spacer(Modifier.height(14.dp))
    }
}
