/*
 * Renders the filter result line with a 4dp spacer below it. The count is the size of the given
 * list, the amount comes from stats, and hasFilter is always passed as true.
 */
package com.dorvovia.starledger.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorvovia.starledger.data.Merch
import com.dorvovia.starledger.data.Stats

internal class MerchResultLineItem(private val list: List<Merch>, private val stats: Stats.MerchStats) : @Composable (LazyItemScope) -> Unit {
    @Composable override fun invoke(itemScope: LazyItemScope) {
    FilterResultLine(count = list.size, unit = "条", amount = stats.amount, hasFilter = true)
    Spacer(Modifier.height(4.dp))
    }
}
