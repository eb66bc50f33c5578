/*
 * Renders the filter header row of a lazy list and passes the current filter, its options and the
 * change callback straight through. Asking for more options sets the shared sheetOpen state to
 * true.
 */
package com.dorvovia.starledger.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class FilterHeaderItem(private val filter: FilterState, private val options: FilterOptions, private val onFilterChange: (FilterState) -> Unit, private val sheetOpen: MutableState<Boolean>) : @Composable (LazyItemScope) -> Unit {
    @Composable override fun invoke(itemScope: LazyItemScope) {
    FilterHeader(
        state = filter,
        options = options,
        hint = "搜索名称 / 备注",
        onChange = onFilterChange,
        onMore = remember { { sheetOpen.value = true } },
    )
    Spacer(Modifier.height(10.dp))
    }
}
