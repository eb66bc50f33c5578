/*
 * Builds a lazy-list item that shows the number of ledger lines as a small, centered gray caption
 * spanning the full width.
 */
package com.dorvovia.starledger.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvovia.starledger.ui.theme.Brand

/**
 * The count is read from the captured list each time the item composes, so three lines render as 共
 * 3 笔 and an empty list as 共 0 笔.
 */
internal fun DetailTotalCountItem(lines: List<LedgerLine>): @Composable LazyItemScope.() -> Unit = {
    Text(
        "共 ${lines.size} 笔",
        color = Brand.grayText,
        fontSize = 11.sp,
        textAlign = TextAlign.Center,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 22.dp),
    )
}
