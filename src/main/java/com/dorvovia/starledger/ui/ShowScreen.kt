/*
 * Renders the show tab with the same shape as the merch tab: a summary hero, the filter header, a
 * result line while a filter is set, the cost breakdown card of the filtered shows, then the
 * filtered shows as a two-column grid of RecordGridCard rows. The filter lives in the caller and
 * only the star, year and keyword dimensions apply to shows. Opening, editing and deleting go
 * through ShowScreenOpenAction, ShowScreenEditAction and ShowScreenDeleteAction; a delete only
 * marks a target, and the show is removed after the confirm dialog. CostScaleLine draws one row of
 * the cost card.
 */
package com.dorvovia.starledger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvovia.starledger.data.Format
import com.dorvovia.starledger.data.ImageStore
import com.dorvovia.starledger.data.LedgerStore
import com.dorvovia.starledger.data.Show
import com.dorvovia.starledger.data.Stats
import com.dorvovia.starledger.ui.theme.Brand

@Composable
fun ShowScreen(
    stats: Stats,
    store: LedgerStore,
    filter: FilterState,
    onFilterChange: (FilterState) -> Unit,
    modifier: Modifier = Modifier,
    onCreate: () -> Unit,
    onEdit: (String) -> Unit,
    onOpenDetail: (String) -> Unit,
) {
    val context = LocalContext.current
    val shows by store.shows.collectAsState()
    val stars by store.stars.collectAsState()
    // Keyed on the collected list, because Stats reads the store snapshot when called.
    val list = remember(shows, filter) {
        stats.listShows(year = filter.year, keyword = filter.keyword, starIds = filter.starIds)
    }
    val total = remember(shows) { stats.showStats() }
    val shown = remember(list) { stats.showStatsOf(list) }
    // 演出没有分类和状态，这两组选项留空，筛选面板就不显示它们。
    val options = remember(shows, stars) {
        FilterOptions(
            stars = starOptions(stars, shows.map { it.starId }),
            years = yearOptions(shows.map { it.date }),
        )
    }
    val sheetOpen = remember { mutableStateOf(false) }
    val deleteTarget = remember { mutableStateOf<Show?>(null) }
    // 两列网格：每个 lazy item 是一行两张卡，行 key 取首张卡的 id。
    val rows = remember(list) { list.chunked(2) }
    val rowKey = remember(rows) { ShowScreenItemKey({ it.first().id }, rows) }
    val rowType = remember(rows) { ItemContentTypeLambda(ShowScreenNoContentType, rows) }

    LazyColumn(
        modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 14.dp, end = 14.dp, bottom = 104.dp),
    ) {
        item {
            SumLine(
                eyebrow = "LIVE · 演出",
                amount = total.amount,
                meta = "演出账本 · 共 ${total.count} 场",
                chips = listOf("场均 ${Format.formatAmount(total.avg)}", "最高 ${Format.formatAmount(total.maxAmount)}"),
                modifier = Modifier.padding(top = 8.dp),
            )
            Spacer(Modifier.height(14.dp))
        }
        item { FilterHeaderItem(filter, options, onFilterChange, sheetOpen).invoke(this) }
        if (!filter.isEmpty) {
            item {
                FilterResultLine(count = list.size, unit = "场", amount = shown.amount, hasFilter = true)
                Spacer(Modifier.height(4.dp))
            }
        }
        if (list.isEmpty()) {
            item { with(ShowScreenEmptyItem(list, !filter.isEmpty, onCreate)) { invoke() } }
        } else {
            if (shown.amount > 0) item { with(ShowScreenCostItem(shown)) { invoke() } }
            item { AddSectionTitle("全部演出", "记一场", onCreate) }
        }
        items(count = rows.size, key = rowKey, contentType = rowType) { i ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                for (s in rows[i]) {
                    RecordGridCard(
                        title = s.title,
                        amount = s.amount,
                        dateText = shortDate(s.date),
                        tags = listOf(s.city to Brand.leaf, s.starName to Brand.nightBlue),
                        images = s.images,
                        seedId = s.id,
                        modifier = Modifier.weight(1f),
                        onClick = ShowScreenOpenAction(onOpenDetail, s),
                        onEdit = ShowScreenEditAction(onEdit, s),
                        onDelete = ShowScreenDeleteAction(s, deleteTarget),
                    )
                }
                // 奇数条时补一个空位，最后一张卡保持半宽。
                if (rows[i].size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }

    if (sheetOpen.value) {
        FilterSheet(filter, options, onFilterChange, onDismiss = { sheetOpen.value = false })
    }
    deleteTarget.value?.let { target ->
        DeleteConfirmDialog(
            name = target.title.ifBlank { "未命名演出" },
            onDismiss = { deleteTarget.value = null },
            onConfirm = {
                // The show's images are stored under its id, so they go with it.
                store.deleteShow(target.id)
                ImageStore.deleteOwner(context, target.id)
                deleteTarget.value = null
            },
        )
    }
}

/**
 * One row of the cost card: label, a bar whose filled part is the percent share, and the amount.
 * The highlighted row (the ticket cost) uses the full brand colour, the others a lighter tint.
 */
@Composable
internal fun CostScaleLine(label: String, amount: Double, percent: Int, highlight: Boolean) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = Brand.ink, fontSize = 12.sp, modifier = Modifier.width(40.dp))
        Box(
            Modifier
                .weight(1f)
                .height(8.dp)
                .clip(RoundedCornerShape(999.dp))
                .background(Brand.chipIdle),
        ) {
            Box(
                Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(percent.coerceIn(0, 100) / 100f)
                    .clip(RoundedCornerShape(999.dp))
                    .background(if (highlight) Brand.leaf else Brand.leaf.copy(alpha = 0.5f)),
            )
        }
        Spacer(Modifier.width(8.dp))
        Text(
            "${Format.formatAmount(amount)} · $percent%",
            color = Brand.grayText,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
