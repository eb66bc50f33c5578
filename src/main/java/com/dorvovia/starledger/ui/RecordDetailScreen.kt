/*
 * Shows one merch or show record, looked up by kind and id in LedgerStore's state flows, as a hero
 * with the amount and a back button, the record's images, a card of its fields and, for a show, its
 * cost lines through LedgerLinesColumn. Edit and back only call the caller's callbacks; delete asks
 * first, removes the record and its images, then calls onDeleted. A record that is no longer in the
 * store shows a short notice instead.
 */
package com.dorvovia.starledger.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvovia.starledger.data.Format
import com.dorvovia.starledger.data.ImageStore
import com.dorvovia.starledger.data.LedgerStore
import com.dorvovia.starledger.data.Merch
import com.dorvovia.starledger.data.Show
import com.dorvovia.starledger.ui.theme.Brand

/**
 * Finds the record by a linear search of the list chosen by kind. At most one of m and s can be
 * non-null, and everything below branches on which one it is.
 */
@Composable
fun RecordDetailScreen(
    store: LedgerStore,
    kind: RecordKind,
    id: String,
    modifier: Modifier = Modifier,
    onEdit: () -> Unit,
    onBack: () -> Unit,
    onDeleted: () -> Unit,
) {
    val context = LocalContext.current
    val merch by store.merch.collectAsState()
    val shows by store.shows.collectAsState()
    // Only the list that matches kind is searched, so an id that exists only in the other list
    // counts as missing.
    val m: Merch? = if (kind == RecordKind.MERCH) merch.firstOrNull { it.id == id } else null
    val s: Show? = if (kind == RecordKind.SHOW) shows.firstOrNull { it.id == id } else null
    var confirmDelete by remember { mutableStateOf(false) }

    // A blank name or title falls back to a placeholder, and a missing record gets the not-found
    // title. The delete dialog shows the same text.
    val title = m?.name?.ifBlank { "未命名周边" } ?: s?.title?.ifBlank { "未命名演出" } ?: "记录不存在"
    val amount = m?.amount ?: s?.amount ?: 0.0
    val images = m?.images ?: s?.images ?: emptyList()
    // 字段为空的行不显示。
    val fields: List<Pair<String, String>> = when {
        // The quantity row always survives the blank filter, because a number rendered as a string
        // is never blank.
        m != null -> listOf(
            "明星" to m.starName,
            "分类" to m.categoryLabel,
            "状态" to m.statusLabel,
            "单价" to Format.formatAmount(m.price),
            "数量" to "${m.qty}",
            "购买日期" to m.buyDate,
            "渠道" to m.channel,
            "备注" to m.note,
        )
        s != null -> listOf(
            "明星" to s.starName,
            "日期" to s.date,
            "城市" to s.city,
            "场馆" to s.venue,
            "座位" to s.seat,
            "备注" to s.note,
        )
        else -> emptyList()
    }.filter { it.second.isNotBlank() }
    // 演出的费用行：门票 + 各笔支出；没有支出明细的旧记录退回到分桶金额。
    val costLines: List<LedgerLine> = s?.let { show ->
        val ticket = if (show.ticketCost > 0) listOf(LedgerLine("ticket", true, "门票", show.seat, show.ticketCost, show.date)) else emptyList()
        // When the expense list is non-empty, the four bucket costs are ignored entirely. Without
        // expenses, only buckets above zero appear: for example, travel 120 with every other
        // bucket at 0 gives a single travel line.
        val rest = if (show.expenses.isNotEmpty()) {
            // The subtitle joins only the non-blank parts of date and note; if both are blank, it
            // is an empty string.
            show.expenses.map { e ->
                LedgerLine(e.id, true, e.label, listOf(e.date, e.note).filter { it.isNotBlank() }.joinToString(" · "), e.amount, e.date)
            }
        } else {
            listOf("交通" to show.travelCost, "住宿" to show.hotelCost, "餐饮" to show.mealCost, "其他" to show.otherCost)
                .filter { it.second > 0 }
                .map { (label, a) -> LedgerLine(label, true, label, "", a, show.date) }
        }
        // The ticket line, present only when its cost is above zero, always comes before the other
        // cost lines.
        ticket + rest
    } ?: emptyList()

    // The bottom content padding leaves room below the last item.
    LazyColumn(
        modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 14.dp, end = 14.dp, bottom = 104.dp),
    ) {
        // The hero and its back button are shown even when the record is missing, so the user can
        // always leave the screen.
        item {
            PageHero(
                eyebrow = if (kind == RecordKind.MERCH) "MERCH · 周边" else "LIVE · 演出",
                amount = Format.formatAmount(amount),
                caption = title,
                modifier = Modifier.padding(top = 8.dp),
                minHeight = 132.dp,
                navigationIcon = { HeroGlassButton("←", onBack) },
            )
        }
        // With neither record found, the images, fields, cost lines and edit/delete buttons are
        // all skipped.
        if (m == null && s == null) {
            item {
                Text(
                    "这条记录不存在或已删除",
                    color = Brand.grayText,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(16.dp),
                )
            }
        } else {
            if (images.isNotEmpty()) {
                item {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(top = 12.dp)
                            .horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Every image is drawn as a 96 dp rounded square inside a row that scrolls
                        // sideways.
                        images.forEach { ref ->
                            AppImage(ref, Modifier.size(96.dp).clip(RoundedCornerShape(14.dp)), size = 96.dp)
                        }
                    }
                }
            }
            if (fields.isNotEmpty()) {
                item {
                    SectionTitle("信息")
                    SoftCard {
                        // The fixed 64 dp label width keeps every value starting at the same x
                        // position.
                        fields.forEach { (label, value) ->
                            Row(Modifier.padding(vertical = 5.dp)) {
                                Text(label, color = Brand.grayText, fontSize = 12.sp, modifier = Modifier.width(64.dp))
                                Text(value, color = Brand.ink, fontSize = 13.sp)
                            }
                        }
                    }
                }
            }
            if (costLines.isNotEmpty()) {
                item {
                    SectionTitle("费用明细")
                    // 点任一费用行都进入编辑。
                    SoftCard(padding = 4.dp) {
                        // Both callbacks ignore which line was tapped and open this record's
                        // editor.
                        LedgerLinesColumn(costLines, onEditShow = { onEdit() }, onEditMerch = { onEdit() })
                    }
                }
            }
            item {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 16.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                ) {
                    TextButton(onClick = onEdit) { Text("编辑", color = Brand.leaf, fontWeight = FontWeight.Bold) }
                    // Delete only raises the flag; nothing is removed until the user confirms in
                    // the dialog.
                    TextButton(onClick = { confirmDelete = true }) { Text("删除", color = Brand.dangerRed, fontWeight = FontWeight.Bold) }
                }
                Spacer(Modifier.height(8.dp))
            }
        }
    }

    // On confirm, the record is removed from the store for its kind, then the images stored under
    // its id, and only then is onDeleted called, so the caller acts after the data is gone.
    if (confirmDelete) {
        DeleteConfirmDialog(
            name = title,
            onDismiss = { confirmDelete = false },
            onConfirm = {
                confirmDelete = false
                if (kind == RecordKind.MERCH) store.deleteMerch(id) else store.deleteShow(id)
                // Images are stored under the record id, as in the forms.
                ImageStore.deleteOwner(context, id)
                onDeleted()
            },
        )
    }
}
