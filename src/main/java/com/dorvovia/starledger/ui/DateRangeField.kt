/*
 * Shows a read-only field that summarises a start/end date pair and, when tapped, opens a dialog
 * holding a Material 3 range picker. The caller owns both strings. The picker's selection is
 * written back through onRangeChange only when the confirm action is pressed, so cancelling or
 * dismissing leaves the caller's values as they were. The open flag is the only local state, and
 * the picker state exists only while the dialog is shown.
 */
package com.dorvovia.starledger.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DatePickerColors
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvovia.starledger.data.Format
import com.dorvovia.starledger.ui.theme.Brand

/** 日期区间选择框（开始 ~ 结束）。 */
@Composable
fun DateRangeField(
    start: String,
    end: String,
    onRangeChange: (start: String, end: String) -> Unit,
    placeholder: String = "开始时间 ~ 结束时间",
    modifier: Modifier = Modifier,
    error: Boolean = false,
    title: String = "选择日期范围",
) {
    var open by remember { mutableStateOf(false) }
    // Either end may be blank on its own: a start S with a blank end shows "S ~ …", and with both
    // blank the placeholder itself is shown as the text.
    val shown = when {
        start.isNotBlank() && end.isNotBlank() -> "$start ~ $end"
        start.isNotBlank() -> "$start ~ …"
        end.isNotBlank() -> "… ~ $end"
        else -> placeholder
    }
    FieldValue(shown, { open = true }, placeholder, modifier, error)

    if (open) {
        // These values are recomputed from the current strings on every opening. The picker state
        // is remembered only inside this branch, so closing the dialog drops it and the next
        // opening starts again from the caller's values rather than an unconfirmed selection.
        val startMillis = dateMillis(start)
        val endMillis = dateMillis(end)
        val dr = rememberDateRangePickerState(
            initialSelectedStartDateMillis = startMillis,
            initialSelectedEndDateMillis = endMillis,
            selectableDates = DatePickerDefaults.AllDates,
        )
        // Dismissing the dialog or pressing cancel only clears the open flag; onRangeChange is not
        // called on those paths.
        AppDialog(
            title = title,
            subtitle = "先点开始日期，再点结束日期",
            onDismiss = { open = false },
            content = {
                DateRangePicker(
                    state = dr,
                    modifier = Modifier.fillMaxWidth().height(430.dp),
                    title = {},
                    headline = {
                        val s = dr.selectedStartDateMillis
                        val e = dr.selectedEndDateMillis
                        val text = when {
                            // The headline follows the two-tap flow: a prompt while no start is
                            // chosen, another once only a start exists, then both endpoints in
                            // month-day form.
                            s == null -> "选择开始日期"
                            e == null -> "再选结束日期"
                            else ->
                                "${Format.formatDate(s, "MM月dd日")} ~ ${Format.formatDate(e, "MM月dd日")}"
                        }
                        Text(
                            text, Modifier.padding(horizontal = 12.dp),
                            color = Brand.inkText,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold
                        )
                    },
                    showModeToggle = false,
                    colors = rangeDateColors(),
                )
            },
            actions = {
                DialogActionText("取消") { open = false }
                Spacer(Modifier.weight(1f))
                DialogActionText("确定") {
                    val s = dr.selectedStartDateMillis
                    val e = dr.selectedEndDateMillis
                    // An unset endpoint becomes an empty string, so the caller always receives two
                    // non-null strings and a half-chosen range sends one blank side.
                    val ss = if (s != null) Format.formatDate(s, "yyyy-MM-dd") else ""
                    val ee = if (e != null) Format.formatDate(e, "yyyy-MM-dd") else ""
                    // Both sides are sent together in one call, even if only one changed, and the
                    // callback runs before the dialog closes.
                    onRangeChange(ss, ee)
                    open = false
                }
            },
        )
    }
}

/**
 * The picker palette is passed through colors; only the roles set here are overridden, and any
 * others keep the DatePickerDefaults values.
 */
@Composable
private fun rangeDateColors(): DatePickerColors = DatePickerDefaults.colors(
    containerColor = Brand.cardWhite,
    dayContentColor = Brand.inkText,
    yearContentColor = Brand.grayText,
    titleContentColor = Brand.grayText,
    headlineContentColor = Brand.inkText,
    weekdayContentColor = Brand.grayText,
    navigationContentColor = Brand.orangeDeep,
    // 区间端点使用品牌橙，区间内淡橙铺底。
    dayInSelectionRangeContainerColor = Brand.orange.copy(alpha = 0.18f),
    dayInSelectionRangeContentColor = Brand.inkText,
    selectedDayContainerColor = Brand.orange,
    selectedDayContentColor = Color.White,
    selectedYearContainerColor = Brand.orange,
    selectedYearContentColor = Color.White,
    todayContentColor = Brand.orangeDeep,
    todayDateBorderColor = Brand.orange,
)
