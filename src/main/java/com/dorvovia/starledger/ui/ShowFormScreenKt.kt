/*
 * Renders one show expense as an editable card, renders a read-only amount row, rebuilds expense
 * entries from a show's older per-category cost fields, and formats amounts for input fields. The
 * card never changes its expense in place. Each edit builds a copy with one field changed and
 * hands it to onUpdate, so the caller owns the list and must recompose the card with the new
 * value. Issues drive two separate looks: a warm orange card for the whole expense, and red
 * borders on single fields.
 */
package com.dorvovia.starledger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvovia.starledger.data.Dict
import com.dorvovia.starledger.data.Format
import com.dorvovia.starledger.data.Show
import com.dorvovia.starledger.data.ShowExpense
import com.dorvovia.starledger.ui.theme.Brand

@Composable
private fun ExpenseExpandedCard(e: ShowExpense, issues: List<ExpenseIssue>, onUpdate: (ShowExpense) -> Unit, onRemove: () -> Unit, onCollapse: () -> Unit) {
    // Keyed on uid, so the menu's open state resets when the card is reused for a different
    // expense.
    var typeMenu by remember(e.uid) { mutableStateOf(false) }
    // Null when the type is missing from the map, in which case the pill falls back to the runner
    // emoji.
    val typeMeta = remember(e.type) { Dict.EXPENSE_TYPE_MAP[e.type] }
    val tile = remember(e.category) { categoryTile(e.category) }
    // 该费用是否有报销异常（决定这张卡标暖橙边框）
    val warn = issues.any { it.expIndex == null || it.expIndex == e.uid }
    // Checks only the field, across every issue passed in, without looking at which expense the
    // issue belongs to.
    fun has(f: ExpenseField) = issues.any { it.field == f }

    // 卡片底色：异常=暖橙底、正常=白底 + 微阴影；边框：异常=警示色、其余=中性灰
    Column(Modifier.fillMaxWidth()
        .shadow(if (warn) 0.dp else 2.dp, RoundedCornerShape(12.dp))
        .background(if (warn) Brand.warnBg else Color.White, RoundedCornerShape(12.dp))
        .border(if (warn) 1.2.dp else 0.8.dp,
            if (warn) Brand.warnBorder else Brand.lineGrey, RoundedCornerShape(12.dp))
        .padding(horizontal = 9.dp, vertical = 9.dp)) {
        // 首行：左下拉选类型（品牌色可点）+ 右删除按钮
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box {
                Row(Modifier.clip(RoundedCornerShape(8.dp))
                    .background(if (warn) Brand.warnBorder else Brand.pillBg)
                    .clickable { typeMenu = true }
                    .padding(horizontal = 10.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // A blank label shows as 其他.
                    Text("${Format.emoji(typeMeta?.emoji ?: "🏃")}  ${e.label.ifBlank { "其他" }} ▾",
                        color = Brand.orangeDeep, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
                DropdownMenu(expanded = typeMenu, onDismissRequest = { typeMenu = false }) {
                    // Each group gets a disabled header item, then the types whose category
                    // matches that group; a type whose category is in no group never appears.
                    CATEGORY_GROUPS.forEach { g ->
                        DropdownMenuItem(text = { Text("── ${g.category} ──", color = Brand.grayText, fontSize = 11.sp) },
                            enabled = false, onClick = {})
                        EXPENSE_TYPES.filter { it.category == g.category }.forEach { t ->
                            DropdownMenuItem(
                                text = { Text("${Format.emoji(t.emoji)} ${t.label}", fontSize = 13.sp) },
                                onClick = { typeMenu = false; onUpdate(e.copy(type = t.type, label = t.label)) })
                        }
                    }
                }
            }
            // The weighted spacer takes the free width, pinning the delete button to the right
            // edge.
            Spacer(Modifier.weight(1f))
            // Removal goes straight to onRemove with no confirmation step here.
            ECircleBtn("🗑", Brand.dangerBorder, Brand.dangerText, 36.dp, onClick = onRemove)
        }
        Spacer(Modifier.height(8.dp))
        // 明细 / 金额
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${Format.emoji(tile.emoji)} 明细", modifier = Modifier.width(58.dp), color = Brand.grayText, fontSize = 13.sp)
            EField(
                modifier = Modifier.weight(1f),
                value = e.detail, onValueChange = { onUpdate(e.copy(detail = it)) },
                hint = Dict.DETAIL_HINT[e.category] ?: "备注项目 / 平台",
                hintColor = Brand.hintText,
                trailing = { Text("①", fontSize = 9.sp, color = Color.White, textAlign = TextAlign.Center) },
                borderColor = if (has(ExpenseField.DETAIL)) Brand.dangerBorder else Brand.lineGrey,
                isError = has(ExpenseField.DETAIL)
            )
        }
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${Format.emoji(tile.emoji)} 金额", modifier = Modifier.width(58.dp), color = Brand.grayText, fontSize = 13.sp)
            // The amount field shows 0.0 as empty, so the 0.00 hint appears instead. Input that
            // does not parse becomes 0.0. For example, clearing the field or typing "abc" sets
            // amount 0.0, and the field then goes blank again.
            val setAmount = { v: Double -> onUpdate(e.copy(amount = v)) }
            EField(
                modifier = Modifier.weight(1f),
                value = if (e.amount == 0.0) "" else Format.formatAmount(e.amount, false),
                onValueChange = { setAmount(it.toDoubleOrNull() ?: 0.0) },
                hint = "0.00", hintColor = Brand.orangeDeep,
                trailing = { Text("元", fontSize = 14.sp, fontWeight = FontWeight.Bold, color = Color.White, textAlign = TextAlign.Center) },
                borderColor = if (has(ExpenseField.AMOUNT)) Brand.dangerBorder else Brand.lineGrey,
                isError = has(ExpenseField.AMOUNT), numeric = true, mono = true
            )
        }
        // 行程费用：分段内嵌进此卡
        if (e.category == "travel" && e.segments.isNotEmpty()) {
            // Shown only for travel expenses that have at least one segment.
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("路段", color = Brand.pillBg, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                ECircleBtn("↑", Color.Unspecified, Brand.pillBg, onClick = {})
            }
            Spacer(Modifier.height(5.dp))
            e.segments.forEach { seg ->
                Row(Modifier.fillMaxWidth().padding(vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text(seg.time, modifier = Modifier.width(60.dp), color = Brand.grayText, fontSize = 12.sp)
                    ECircle("", Brand.orangeDeep)
                    Text("${seg.startStation} → ${seg.endStation}", modifier = Modifier.width(110.dp),
                        fontSize = 12.sp, fontWeight = FontWeight.Bold, color = Color(0xFF333333))
                    Spacer(Modifier.weight(1f))
                    // A positive amount prints as its plain string, not through formatAmount; zero
                    // or less shows a dash.
                    Text("${seg.amount.takeIf { it > 0 } ?: "—"}", fontFamily = FontFamily.Monospace,
                        fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Brand.persimmon)
                }
            }
        }
    }
}

/** 只读展示型金额格 */
@Composable
private fun ReadOnlyAmount(label: String, amount: Double, hint: String) {
    // Like the editable field, an amount of zero or less shows as a grey dash rather than a
    // number.
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Brand.chipIdle)
        .padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.width(58.dp), color = Brand.grayText, fontSize = 13.sp)
        Text(if (amount > 0) Format.formatAmount(amount) else "—", modifier = Modifier.weight(1f),
            color = if (amount > 0) Brand.inkText else Brand.grayText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Text(hint, color = Brand.orangeDeep, fontSize = 11.sp)
    }
}

/**
 * Returns the stored expenses unchanged whenever there are any. Otherwise it builds entries from
 * the four old cost fields, in the order travel, hotel, meal, other.
 */
private fun legacyExpenses(s: Show): List<ShowExpense> {
    if (s.expenses.isNotEmpty()) return s.expenses
    val out = ArrayList<ShowExpense>()
    // Costs of zero or less are skipped, so a show with hotelCost 300 and every other cost 0
    // yields a single hotel entry of 300.
    fun add(amt: Double, type: String, bucket: String, detail: String) {
        // Each call draws a fresh uid from Format.uid, so two calls on the same show give entries
        // with different uids. The category is the old field name, such as travelCost, not travel,
        // so these entries never get the segment block.
        if (amt > 0) out.add(ShowExpense(uid = Format.uid("e"), type = type,
            label = Dict.EXPENSE_TYPE_MAP[type]?.label ?: "其他", category = bucket,
            amount = Format.round2(amt), date = s.date, detail = detail))
    }
    add(s.travelCost, "car", "travelCost", "原手填交通费用")
    add(s.hotelCost, "hotel", "hotelCost", "原手填住宿费用")
    add(s.mealCost, "meal", "mealCost", "原手填餐饮费用")
    add(s.otherCost, "other", "otherCost", "原手填其他费用")
    return out
}

/**
 * Mirrors the card's amount display: 0.0 becomes an empty string, and any other value goes through
 * formatAmount with false.
 */
private fun money(v: Double): String = if (v == 0.0) "" else Format.formatAmount(v, false)
