/*
 * Renders the merch tab: a summary hero, the filter header, a result line while a filter is set,
 * then the filtered merch as a two-column grid of RecordGridCard rows inside one LazyColumn. The
 * filter itself lives in the caller, which passes it in and receives every change through
 * onFilterChange. Opening, editing and deleting go through OpenMerchAction, EditMerchAction and
 * DeleteMerchAction; a delete only marks a target, and the record is removed after the confirm
 * dialog. This file also holds the small pieces the merch and show screens share: FilterHeader,
 * FilterSheet, FilterResultLine, SumLine, EmptyState and DeleteConfirmDialog.
 */
package com.dorvovia.starledger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvovia.starledger.data.Dict
import com.dorvovia.starledger.data.Format
import com.dorvovia.starledger.data.ImageStore
import com.dorvovia.starledger.data.LedgerStore
import com.dorvovia.starledger.data.Merch
import com.dorvovia.starledger.data.Star
import com.dorvovia.starledger.data.Stats
import com.dorvovia.starledger.ui.theme.Brand

@Composable
fun MerchScreen(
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
    val merch by store.merch.collectAsState()
    val stars by store.stars.collectAsState()
    // Stats reads the store snapshot, so each result is keyed on the collected list to refresh
    // whenever the store emits.
    val list = remember(merch, filter) {
        stats.listMerch(
            category = filter.category,
            status = filter.status,
            year = filter.year,
            keyword = filter.keyword,
            starIds = filter.starIds,
        )
    }
    val total = remember(merch) { stats.merchStats() }
    val shown = remember(list) { stats.merchStatsOf(list) }
    val options = remember(merch, stars) {
        FilterOptions(
            stars = starOptions(stars, merch.map { it.starId }),
            categories = Dict.MERCH_CATEGORIES.map { o -> FilterOption(o.key, o.label, merch.count { it.category == o.key }) },
            statuses = Dict.MERCH_STATUS.map { o -> FilterOption(o.key, o.label, merch.count { it.status == o.key }) },
            years = yearOptions(merch.map { it.buyDate }),
        )
    }
    val sheetOpen = remember { mutableStateOf(false) }
    val deleteTarget = remember { mutableStateOf<Merch?>(null) }
    // 两列网格：每个 lazy item 是一行两张卡，行 key 取首张卡的 id。
    val rows = remember(list) { list.chunked(2) }
    val rowKey = remember(rows) { ItemKeyLambda({ it.first().id }, rows) }
    val rowType = remember(rows) { ItemContentTypeLambda(NullContentTypeLambda, rows) }

    LazyColumn(
        modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 14.dp, end = 14.dp, bottom = 104.dp),
    ) {
        item { MerchSummaryItem(total).invoke(this) }
        item { FilterHeaderItem(filter, options, onFilterChange, sheetOpen).invoke(this) }
        if (!filter.isEmpty) item { MerchResultLineItem(list, shown).invoke(this) }
        if (list.isEmpty()) {
            item { MerchEmptyItem(list, !filter.isEmpty, onCreate).invoke(this) }
        } else {
            item { AddSectionTitle("全部周边", "记一件", onCreate) }
        }
        items(count = rows.size, key = { rowKey(it) ?: it }, contentType = rowType) { i ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                for (m in rows[i]) {
                    RecordGridCard(
                        title = m.name,
                        amount = m.amount,
                        dateText = shortDate(m.buyDate),
                        tags = listOf(m.categoryLabel to Brand.leaf, m.statusLabel to Brand.nightBlue),
                        images = m.images,
                        seedId = m.id,
                        modifier = Modifier.weight(1f),
                        onClick = OpenMerchAction(onOpenDetail, m),
                        onEdit = EditMerchAction(onEdit, m),
                        onDelete = DeleteMerchAction(m, deleteTarget),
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
            name = target.name.ifBlank { "未命名周边" },
            onDismiss = { deleteTarget.value = null },
            onConfirm = {
                // Same order as the merch form: the record first, then the images stored under its id.
                store.deleteMerch(target.id)
                ImageStore.deleteOwner(context, target.id)
                deleteTarget.value = null
            },
        )
    }
}

// ===== 周边 / 演出两个列表共用的小部件 =====

/** Star options in the store's order, each counting the records that point at that star. */
internal fun starOptions(stars: List<Star>, recordStarIds: List<String>): List<FilterOption> =
    stars.map { s -> FilterOption(s.starId, s.name.ifBlank { "未知明星" }, recordStarIds.count { it == s.starId }) }

/** Years found in the dates, newest first; dates without a numeric year are skipped. */
internal fun yearOptions(dates: List<String>): List<FilterOption> =
    dates.mapNotNull { it.take(4).toIntOrNull() }
        .groupingBy { it }.eachCount()
        .toList()
        .sortedByDescending { it.first }
        .map { (y, n) -> FilterOption(y.toString(), "$y 年", n) }

/** Section title with a trailing text action, used above a non-empty list to create a record. */
@Composable
internal fun AddSectionTitle(title: String, actionLabel: String, onAction: () -> Unit) {
    SectionTitle(title) {
        Text(
            "+ $actionLabel",
            color = Brand.leaf,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier
                .clip(RoundedCornerShape(999.dp))
                .clickable(onClick = onAction)
                .padding(horizontal = 8.dp, vertical = 4.dp),
        )
    }
}

/** The summary hero of a list tab: total amount, one meta line and a row of small chips. */
@Composable
internal fun SumLine(
    eyebrow: String,
    amount: Double,
    meta: String,
    chips: List<String>,
    modifier: Modifier = Modifier,
) {
    PageHero(
        eyebrow = eyebrow,
        amount = Format.formatAmount(amount),
        caption = meta,
        modifier = modifier,
        minHeight = 132.dp,
        footer = {
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                chips.forEach { c ->
                    Text(
                        c,
                        color = Brand.nightBlue,
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .clip(RoundedCornerShape(999.dp))
                            .background(Color.White.copy(alpha = 0.66f))
                            .padding(horizontal = 9.dp, vertical = 4.dp),
                    )
                }
            }
        },
    )
}

/** Keyword search plus the button that opens the filter sheet; the button shows the active count. */
@Composable
internal fun FilterHeader(
    state: FilterState,
    options: FilterOptions,
    hint: String,
    onChange: (FilterState) -> Unit,
    onMore: () -> Unit,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = state.keyword,
            onValueChange = { onChange(state.copy(keyword = it)) },
            placeholder = { Text(hint, fontSize = 13.sp) },
            leadingIcon = { VibeIcon(VibeGlyph.Search, null, tint = Brand.grayText) },
            singleLine = true,
            shape = RoundedCornerShape(16.dp),
            modifier = Modifier.weight(1f),
        )
        Spacer(Modifier.width(8.dp))
        val active = state.activeCount > 0
        Row(
            Modifier
                .clip(RoundedCornerShape(16.dp))
                .background(if (active) Brand.leafSoft else Brand.chipIdle)
                .clickable(onClick = onMore)
                .padding(horizontal = 12.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            VibeIcon(VibeGlyph.Tune, "筛选", Modifier.size(16.dp))
            Spacer(Modifier.width(4.dp))
            Text(
                if (active) "筛选 ${state.activeCount}" else "筛选",
                color = Brand.ink,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Dialog with one chip row per non-empty option list; every tap is applied at once through
 * onChange. Stars toggle as a set, the other dimensions are single choice with "全部" as reset.
 */
@Composable
internal fun FilterSheet(
    state: FilterState,
    options: FilterOptions,
    onChange: (FilterState) -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("筛选") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                if (options.stars.isNotEmpty()) {
                    FilterChipRow("明星") {
                        SelectableChip("全部", state.starIds.isEmpty()) { onChange(state.copy(starIds = emptySet())) }
                        options.stars.forEach { o ->
                            SelectableChip(o.label, o.key in state.starIds) { onChange(state.withStar(o.key)) }
                        }
                    }
                }
                if (options.categories.isNotEmpty()) {
                    FilterChipRow("分类") {
                        SelectableChip("全部", state.category == "all") { onChange(state.copy(category = "all")) }
                        options.categories.forEach { o ->
                            SelectableChip(o.label, state.category == o.key) { onChange(state.copy(category = o.key)) }
                        }
                    }
                }
                if (options.statuses.isNotEmpty()) {
                    FilterChipRow("状态") {
                        SelectableChip("全部", state.status == "all") { onChange(state.copy(status = "all")) }
                        options.statuses.forEach { o ->
                            SelectableChip(o.label, state.status == o.key) { onChange(state.copy(status = o.key)) }
                        }
                    }
                }
                if (options.years.isNotEmpty()) {
                    FilterChipRow("年份") {
                        SelectableChip("全部", state.year == "all") { onChange(state.copy(year = "all")) }
                        options.years.forEach { o ->
                            SelectableChip(o.label, state.year == o.key) { onChange(state.copy(year = o.key)) }
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("完成") } },
        // 重置只清筛选条件，搜索关键词保留。
        dismissButton = { TextButton(onClick = { onChange(FilterState(keyword = state.keyword)) }) { Text("重置") } },
    )
}

@Composable
private fun FilterChipRow(label: String, chips: @Composable () -> Unit) {
    Text(label, color = Brand.grayText, fontSize = 12.sp, modifier = Modifier.padding(top = 10.dp, bottom = 6.dp))
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) { chips() }
}

/** One line under the filter header: how many records match and their total. */
@Composable
internal fun FilterResultLine(count: Int, unit: String, amount: Double, hasFilter: Boolean) {
    if (!hasFilter) return
    Text(
        "筛选结果 · $count $unit · ${Format.formatAmount(amount)}",
        color = Brand.grayText,
        fontSize = 11.sp,
        modifier = Modifier.padding(start = 4.dp, top = 2.dp),
    )
}

/** Empty-state card; draws nothing while the list is not empty. No action label means no button. */
@Composable
internal fun EmptyState(
    empty: Boolean,
    title: String,
    actionLabel: String?,
    onAction: () -> Unit,
    description: String,
) {
    if (!empty) return
    SoftCard(modifier = Modifier.padding(top = 8.dp), padding = 20.dp) {
        Text(title, color = Brand.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text(description, color = Brand.grayText, fontSize = 12.sp, lineHeight = 18.sp)
        if (actionLabel != null) {
            Spacer(Modifier.height(14.dp))
            Text(
                actionLabel,
                color = Brand.onSolid,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(Brand.solid)
                    .clickable(onClick = onAction)
                    .padding(horizontal = 16.dp, vertical = 9.dp),
            )
        }
    }
}

/** Same empty state under the parameter names MerchEmptyItem uses. */
@Composable
internal fun EmptyState(
    text: String,
    isEmpty: Boolean,
    emptyTitle: String,
    emptyActionLabel: String?,
    onEmptyAction: () -> Unit,
) = EmptyState(
    empty = isEmpty,
    title = emptyTitle,
    actionLabel = emptyActionLabel,
    onAction = onEmptyAction,
    description = text,
)

/** Confirms deleting one record by name; the caller does the deleting in onConfirm. */
@Composable
internal fun DeleteConfirmDialog(name: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("删除？") },
        text = { Text("「$name」删除后不可恢复") },
        confirmButton = { TextButton(onClick = onConfirm) { Text("删除", color = Brand.dangerRed) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}
