/*
 * Renders the home tab: a hero with the running total and three glass stats, this month's
 * breakdown, the star activity card (HomeScreenSoftCardContent) and the latest records. The range
 * preset and the custom dates of the activity card live here and are handed to the card as
 * MutableState; Stats.starActivity is asked again whenever they or the store change.
 */
package com.dorvovia.starledger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvovia.starledger.data.Format
import com.dorvovia.starledger.data.LedgerStore
import com.dorvovia.starledger.data.Stats
import com.dorvovia.starledger.ui.theme.Brand

/**
 * Collects the store's merch, shows and stars and uses those values as remember keys, so each
 * Stats call (overview, monthBreakdown, recentEntries, starActivity) is repeated only when a list
 * it depends on changes. The activity card gets the range preset, the two custom dates and the
 * stars State itself rather than their values, so the card can write them back here; each write
 * changes a key of the activity block and recomputes it. Taps anywhere on the screen end in
 * onOpenDetails with a DetailFilter, or in onOpenStars from the hero button.
 */
@Composable
fun HomeScreen(
    stats: Stats,
    store: LedgerStore,
    modifier: Modifier = Modifier,
    onOpenStars: () -> Unit,
    onOpenDetails: (DetailFilter) -> Unit,
) {
    val merch by store.merch.collectAsState()
    val shows by store.shows.collectAsState()
    // Kept as a State object, not a delegated value, because the activity card takes the State
    // itself.
    val starsState = store.stars.collectAsState()
    // An unknown preset, this "全部" default included, falls through to starActivity() with no
    // range.
    val rangePreset = remember { mutableStateOf("全部") }
    val customFrom = remember { mutableStateOf("") }
    val customTo = remember { mutableStateOf("") }
    val ov = remember(merch, shows, starsState.value) { stats.overview() }
    // Breakdown and recent records are not keyed on stars, so a change to stars alone leaves them
    // as they are.
    val breakdown = remember(merch, shows) { stats.monthBreakdown() }
    val recent = remember(merch, shows) { stats.recentEntries(5) }
    val activity = remember(merch, shows, starsState.value, rangePreset.value, customFrom.value, customTo.value) {
        // The range is based on the time when a key last changed, so the screen does not refresh
        // by itself when the day rolls over.
        val today = Format.formatDate(System.currentTimeMillis())
        // "今年" takes the first four characters of today as the year, so it relies on formatDate
        // putting the year first. "近90天" multiplies as Long: 90 × 24 × 3600 × 1000 = 7,776,000,000
        // ms, which is larger than Int can hold.
        when (rangePreset.value) {
            "今年" -> stats.starActivity(today.take(4) + "-01-01", today)
            "近90天" -> stats.starActivity(Format.formatDate(System.currentTimeMillis() - 90L * 24 * 3600 * 1000), today)
            // A custom range counts only once both ends are chosen.
            "自定义" -> if (customFrom.value.isBlank() || customTo.value.isBlank()) emptyList()
            else stats.starActivity(customFrom.value, customTo.value)
            else -> stats.starActivity()
        }
    }

    Column(
        modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(start = 14.dp, end = 14.dp, bottom = 104.dp),
    ) {
        PageHero(
            eyebrow = "累计花费",
            amount = Format.formatAmount(ov.totalAmount),
            caption = "自 ${ov.sinceLabel} · ${ov.starCount} 位明星",
            modifier = Modifier.padding(top = 8.dp),
            actions = { HeroGlassButton("★", onOpenStars) },
        ) {
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                HeroGlassStat(ov.monthLabel, Format.formatAmountShort(ov.monthAmount))
                HeroGlassStat("周边 ${ov.merchItems} 件", Format.formatAmountShort(ov.merchAmount))
                HeroGlassStat("演出 ${ov.showCount} 场", Format.formatAmountShort(ov.showAmount))
            }
        }
        Spacer(Modifier.height(12.dp))
        // The whole month card is tappable and opens the details for the current
        // Format.monthKey().
        SoftCard(Modifier.fillMaxWidth().clickable {
            onOpenDetails(DetailFilter("${ov.monthLabel} · 明细", month = Format.monthKey()))
        }) {
            CardHead("${ov.monthLabel}构成", extra = Format.formatAmount(ov.monthAmount))
            Spacer(Modifier.height(9.dp))
            // With an empty breakdown only this hint shows, because the loop below then draws
            // nothing.
            if (breakdown.isEmpty()) Text("本月还没有记账", color = Brand.grayText, fontSize = 12.sp)
            breakdown.forEach { b ->
                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(b.label, Modifier.width(48.dp), Brand.ink2, fontSize = 11.sp)
                    Box(Modifier.weight(1f).height(8.dp).clip(RoundedCornerShape(4.dp)).background(Brand.chipIdle)) {
                        // The inner bar fills b.ratio of the grey track: a ratio of 0.25 fills a
                        // quarter of its width.
                        Box(Modifier.fillMaxWidth(b.ratio).fillMaxHeight().clip(RoundedCornerShape(4.dp)).background(Brand.leaf))
                    }
                    Text(Format.formatAmountShort(b.amount), Modifier.padding(start = 8.dp), Brand.ink, fontSize = 11.sp)
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        // A new card object is built on every composition; its state lives in the values passed
        // in, not in the object.
        val card = HomeScreenSoftCardContent(activity, rangePreset, customFrom, customTo, onOpenDetails, starsState)
        // invoke is called with the card as receiver inside SoftCard's content.
        SoftCard(Modifier.fillMaxWidth()) { with(card) { invoke() } }
        Spacer(Modifier.height(12.dp))
        SoftCard(Modifier.fillMaxWidth()) {
            CardHead("最近记录", extra = null)
            Spacer(Modifier.height(6.dp))
            if (recent.isEmpty()) Text("还没有记账，点下方 AI 记账开始", color = Brand.grayText, fontSize = 12.sp)
            recent.forEach { e ->
                Row(
                    Modifier.fillMaxWidth()
                        .clickable { onOpenDetails(DetailFilter("全部明细", only = if (e.isShow) "show" else "merch")) }
                        .padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(e.title, color = Brand.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text("${e.sub} · ${e.date}", color = Brand.grayText, fontSize = 10.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    Text(Format.formatAmount(e.amount), color = Brand.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/** A card's title row, with an optional grey note at its end. */
@Composable
internal fun ColumnScope.CardHead(title: String, extra: String?) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The title takes the remaining width, which pushes the optional note to the row's end.
        Text(title, Modifier.weight(1f), Brand.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        if (extra != null) Text(extra, color = Brand.grayText, fontSize = 11.sp)
    }
}

/** One star's line in the activity card: avatar, name, shows and merch in the range, and the sum. */
@Composable
internal fun StarActivityRow(
    name: String,
    avatar: String,
    showCount: Int,
    merchItems: Int,
    total: Int,
    onClick: () -> Unit,
) {
    // clip comes before clickable so the touch feedback is rounded, and padding comes after it so
    // the padded area also takes taps.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StarAvatarImage(avatar, name, 32)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(name, color = Brand.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("演出 $showCount 场 · 周边 $merchItems 件", color = Brand.grayText, fontSize = 10.5.sp)
        }
        Text("$total 次", color = Brand.leaf, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}
