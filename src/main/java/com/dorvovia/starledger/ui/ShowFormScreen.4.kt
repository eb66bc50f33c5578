/*
 * Renders the expanded card for one ShowExpense: a header with a type picker, an amount field and
 * a delete icon, then a field editor and a link to a popup editor. The card keeps no copy of the
 * expense. Each edit builds a new ShowExpense with copy or withManualAmount and hands it up
 * through onUpdate, so the caller owns the data and must recompose with the new value. The
 * caller's issues list decides which inputs are flagged. Only the dropdown's open state lives
 * here.
 */
package com.dorvovia.starledger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvovia.starledger.data.Dict
import com.dorvovia.starledger.data.ShowExpense
import com.dorvovia.starledger.ui.theme.Brand

/** 展开卡：类型 / 金额 / 删除 / 字段编辑 */
@Composable
private fun ExpenseExpandedCard(
    e: ShowExpense,
    issues: List<ExpenseIssue>,
    onUpdate: (ShowExpense) -> Unit,
    onDelete: () -> Unit,
    onEdit: () -> Unit,
) {
    // Whether the given field has a validation issue
    fun has(f: ExpenseField): Boolean = issues.any { it.field == f }

    // A type key missing from EXPENSE_TYPE_MAP falls back to the last entry of SHOW_EXPENSE_TYPES,
    // so the chip always has a label. For example, an unmapped key shows that last entry's label.
    val meta = Dict.EXPENSE_TYPE_MAP[e.type] ?: Dict.SHOW_EXPENSE_TYPES.last()
    // typeMenu is remembered only while the card stays in composition, so the menu starts closed
    // again if the card leaves and returns.
    var typeMenu by remember { mutableStateOf(false) }
    Column(
        Modifier
            .fillMaxWidth()
            .softShadow(12.dp, 20.dp, 3.dp, 0.1f)
            .clip(RoundedCornerShape(20.dp))
            .background(Brand.card2)
            .padding(12.dp),
    ) {
        // header：类型切换 chip + 金额 + 删除
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The Box holds both the chip and the DropdownMenu, so the menu is anchored to the
            // chip.
            Box {
                Row(
                    Modifier
                        .clickable { typeMenu = true }
                        .padding(vertical = 6.dp),
                ) {
                    Text(meta.label, color = Brand.orangeDeep, fontSize = 13.sp)
                    Text(" ▾", color = Brand.grayText, fontSize = 12.sp)
                }
                DropdownMenu(
                    expanded = typeMenu,
                    onDismissRequest = { typeMenu = false },
                ) {
                    // Choosing a type rewrites type, label and bucket together from the same
                    // dictionary entry, so the three stay consistent, and then closes the menu.
                    // Re-picking the current type still calls onUpdate.
                    Dict.SHOW_EXPENSE_TYPES.forEach { t ->
                        DropdownMenuItem(
                            text = { Text(t.label) },
                            onClick = {
                                onUpdate(e.copy(type = t.key, label = t.label, bucket = t.bucket))
                                typeMenu = false
                            },
                        )
                    }
                }
            }
            Spacer(Modifier.width(6.dp))
            // Amount edits go through withManualAmount rather than a plain copy.
            // Modifier.weight(1f) gives the field the header width left after the chip and the
            // delete icon. Its error flag is true only when some issue targets AMOUNT.
            MoneyField(
                e.amount, { v -> onUpdate(e.withManualAmount(v)) },
                Modifier.weight(1f), has(ExpenseField.AMOUNT), e.id,
            )
            Spacer(Modifier.width(6.dp))
            // The icon calls onDelete directly with no confirmation here, so any removal or undo
            // is up to the caller.
            VibeIcon(
                VibeGlyph.Close, "删除这项支出",
                Modifier
                    .size(20.dp)
                    .clickable(onClick = onDelete),
                tint = Brand.dangerRed,
            )
        }
        Spacer(Modifier.height(8.dp))

        // The editor gets the same issues list and onUpdate, so its edits travel the same path as
        // the header's edits.
        ExpenseFieldsEditor(
            e = e,
            issues = issues,
            onUpdate = onUpdate,
        )

        Spacer(Modifier.height(8.dp))

        Row {
            // The weighted spacer pushes the popup-edit link to the right edge.
            Spacer(Modifier.weight(1f))
            // A tap only calls onEdit, and opening the popup is left to the caller.
            Text(
                "在弹层里编辑",
                Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(Brand.chipIdle)
                    .clickable(onClick = onEdit)
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                color = Brand.orangeDeep, fontSize = 12.sp
            )
        }
    }
}
