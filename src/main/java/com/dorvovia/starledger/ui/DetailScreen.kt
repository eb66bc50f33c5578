/*
 * Renders a ledger detail list for one star, or for all entries when no star is set, narrowed by
 * month and by kind (merch or show) according to the DetailFilter. Merch and show records are read
 * from LedgerStore's state flows, queried through Stats, and merged into LedgerLine rows. The rows
 * are sorted newest first, grouped by calendar day and shown in a LazyColumn under a summary
 * header with a back button. Tapping a row calls onEditShow or onEditMerch with that
 * row's id, so navigation belongs to the caller.
 */
package com.dorvovia.starledger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvovia.starledger.data.Format
import com.dorvovia.starledger.data.LedgerStore
import com.dorvovia.starledger.data.Stats
import java.text.SimpleDateFormat
import java.util.Locale
import com.dorvovia.starledger.ui.theme.Brand

@Composable
fun DetailScreen(
    stats: Stats,
    store: LedgerStore,
    filter: DetailFilter,
    modifier: Modifier = Modifier,
    onEditMerch: (String) -> Unit,
    onEditShow: (String) -> Unit,
    onBack: () -> Unit
) {
    val merch by store.merch.collectAsState()
    val shows by store.shows.collectAsState()
    val stars by store.stars.collectAsState()
    // Empty when the filter has no starId or no star in the store has that id; the title chain
    // below then falls through to the fixed fallback.
    val starName = filter.starId?.let { id -> stars.find { it.starId == id }?.name }.orEmpty()

    // Precedence runs from an explicit filter title, to the star's name, to a fixed label, and
    // each step is skipped when blank rather than only when null.
    val title = filter.title.ifBlank { starName.ifBlank { "明细" } }
    // Recomputed only when the merch flow emits or the filter changes. An only value of "show"
    // suppresses merch entirely, and any other value, including null, keeps it.
    val mList = remember(merch, filter) {
        if (filter.only == "show") emptyList()
        else stats.listMerch(filter.starId, month = filter.month)
    }
    // Mirrors the merch query: only == "merch" yields no shows.
    val sList = remember(shows, filter) {
        if (filter.only == "merch") emptyList()
        else stats.listShows(filter.starId, month = filter.month)
    }

    // Keyed on both raw lists and the filter so the merged rows refresh whenever either source
    // changes. Blank names and cities are dropped before joining, so a subtitle never ends with a
    // dangling separator.
    val lines = remember(merch, shows, filter) {
        val m = mList.map {
            LedgerLine(
                id = it.id,
                isShow = false,
                title = it.name.ifBlank { "未命名周边" },
                sub = listOf("周边", it.categoryLabel).filter { s -> s.isNotBlank() }
                    .joinToString(" · "),
                amount = it.amount,
                date = it.buyDate
            )
        }
        // Show rows take their date from date, while merch rows use buyDate, so both kinds sort on
        // the same field.
        val s = sList.map {
            LedgerLine(
                id = it.id,
                isShow = true,
                title = it.title.ifBlank { "未命名演出" },
                sub = listOf("演出", it.city).filter { s -> s.isNotBlank() }.joinToString(" · "),
                amount = it.amount,
                date = it.date
            )
        }
        (m + s).sortedWith(compareByDescending<LedgerLine> { it.date }.thenByDescending { it.amount })
    }
    // Recomputed on every recomposition, then passed through Format.round2. For example, 19.9 +
    // 30.15 is summed and rounded to two decimals for the header.
    val total = Format.round2(lines.sumOf { it.amount })
    // groupBy keeps the order in which keys are first seen, so the days stay newest first, and
    // each day's rows keep the date-then-amount ordering from the sort.
    val groups = remember(lines) {
        lines.groupBy { it.date.take(10) }
    }

    // The 104.dp bottom padding keeps the last rows scrollable above whatever the caller overlays
    // at the bottom of the screen.
    Column(modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 14.dp, end = 14.dp, bottom = 104.dp)
        ) {
            item {
                // The back button sits in the hero's navigation slot.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(bottom = 6.dp)
                ) {
                    // The caption is empty when no month filter is set.
                    PageHero(
                        eyebrow = title,
                        amount = Format.formatAmount(total),
                        caption = filter.month?.let { "${it} 月汇总" }.orEmpty(),
                        navigationIcon = { HeroGlassButton("←", onBack) }
                    )
                }
            }

            // The empty state replaces both the day groups and the count footer.
            if (lines.isEmpty()) {
                item {
                    Text(
                        "暂无明细，点右下角添加吧 ✨",
                        color = Brand.grayText,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(8.dp),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            } else {
                // Each day emits two items. The "h" and "g" prefixes keep the header and group
                // keys distinct even though they share the same day string, and days are unique
                // map keys.
                groups.forEach { (day, rows) ->
                    item(key = "h$day") {
                        Text(
                            dayLabel(day),
                            color = Brand.grayText,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium,
                            modifier = Modifier.padding(start = 4.dp, top = 5.dp, bottom = 2.dp)
                        )
                    }
                    // All of a day's rows sit in one lazy item, so a day scrolls in and out as a
                    // single unit.
                    item(key = "g$day", content = DetailSoftCardItem(rows, onEditShow, onEditMerch))
                }
                // The count includes both kinds, after filtering.
                item(content = DetailTotalCountItem(lines))
            }
        }
    }
}

/**
 * Turns a date string into "MM.dd · weekday", with the weekday name formatted in the Chinese
 * locale. Only the first 10 characters are parsed, so a trailing time part is ignored.
 */
private fun dayLabel(day: String): String {
    return try {
        // A fresh formatter is created per call because SimpleDateFormat is not thread-safe. A
        // null parse result returns the input unchanged.
        val d = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(day.take(10)) ?: return day
        "${SimpleDateFormat("MM.dd", Locale.US).format(d)} · ${
            SimpleDateFormat("EEE", Locale.CHINESE).format(d)
        }"
    } catch (e: Exception) {
        // Any parse failure falls back to showing the raw key. For example, a date of "unknown"
        // takes "unknown" as its group key and is shown as-is.
        day
    }
}
