/*
 * Shows the empty-state row. The filtered flag picks one of two sets of texts, and when filtered
 * is true no action label is passed, even though onAdd is still handed over.
 */
package com.dorvovia.starledger.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dorvovia.starledger.data.Merch

internal class MerchEmptyItem(private val list: List<Merch>, private val filtered: Boolean, private val onAdd: () -> Unit) : @Composable (LazyItemScope) -> Unit {
    @Composable override fun invoke(itemScope: LazyItemScope) {
    // The empty flag comes from the list passed in, not from the filter.
    val empty = list.isEmpty()
    EmptyState(
        text = if (filtered) "没有符合条件的记录，试试移除几个条件"
               else "专辑、应援、手幅都算。第一笔只填名称和价格也能存。",
        isEmpty = empty,
        emptyTitle = if (filtered) "没有匹配的周边" else "第一件周边，从哪开始",
        emptyActionLabel = if (filtered) null else "记一件周边",
        onEmptyAction = onAdd,
    )
    }
}
