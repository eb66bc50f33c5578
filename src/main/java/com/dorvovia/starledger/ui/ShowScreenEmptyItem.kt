/*
 * Renders the list's empty state, with texts chosen by whether filters are active.
 */
package com.dorvovia.starledger.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.dorvovia.starledger.data.Show

// ===== 空状态 =====

internal class ShowScreenEmptyItem(
    private val list: List<Show>,
    private val filtered: Boolean,
    private val onAdd: () -> Unit,
) {

    @Composable
    operator fun LazyItemScope.invoke() {
        // When filtered, no action label is passed; otherwise the prompt offers onAdd. The empty
        // flag comes from the list alone, separate from filtered.
        EmptyState(
            empty = list.isEmpty(),
            title = if (filtered) "没有匹配的演出" else "第一场演出，先记下来",
            actionLabel = if (filtered) null else "记一场演出",
            onAction = onAdd,
            description = if (filtered) "没有符合条件的记录，试试移除几个条件" else "门票、交通、住宿、餐饮分开记，才有后面的费用构成。",
        )
    }
}
