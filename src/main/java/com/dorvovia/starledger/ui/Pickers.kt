/*
 * Provides form fields that open a picker dialog when tapped instead of accepting typed text, one
 * for dates and one for cities. Each field keeps its own `show` flag: tapping the value sets it,
 * and the dialog stays composed only while it is true. A confirmed choice is passed up through
 * `onValueChange`, then the flag is cleared. The city dialog can also be used alone, and it
 * switches between search results, one province's cities and the province list.
 */
package com.dorvovia.starledger.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvovia.starledger.data.Cities
import com.dorvovia.starledger.data.Format
import com.dorvovia.starledger.ui.theme.Brand

/** Date/city fields that open a calendar / city-list picker instead of a free-text box. */

@Composable
private fun brandDateColors() = DatePickerDefaults.colors(
    containerColor = Brand.cardWhite,
    titleContentColor = Brand.grayText,
    headlineContentColor = Brand.inkText,
    weekdayContentColor = Brand.grayText,
    yearContentColor = Brand.grayText,
    dayContentColor = Brand.inkText,
    selectedDayContainerColor = Brand.orange,
    selectedDayContentColor = Color.White,
    selectedYearContainerColor = Brand.orange,
    selectedYearContentColor = Color.White,
    todayContentColor = Brand.orangeDeep,
    todayDateBorderColor = Brand.orange
)

/** Tapping opens a brand-filled calendar; the picked date is written back as "yyyy-MM-dd".
 *  [minDate] is a lower bound in the same format. */
@Composable
fun DatePickerField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String = "请选择日期",
    modifier: Modifier = Modifier,
    error: Boolean = false,
    minDate: String? = null
) {
    // Local to this field, so two date fields on one screen open their dialogs independently.
    var show by remember { mutableStateOf(false) }
    FieldValue(value, { show = true }, placeholder, modifier, error)
    if (show) {
        // Keyed on `minDate`, so the bound is parsed again only when that string changes; a null
        // `minDate` gives no lower bound.
        val minMillis = remember(minDate) { minDate?.let { dateMillis(it) } }
        // Preselects the current value, or `minMillis` when the value does not parse or falls
        // before the bound. For example, with cur = 100 and minMillis = 200 the dialog opens on
        // 200.
        val initial = remember(value, minMillis) {
            val cur = dateMillis(value)
            if (cur == null || (minMillis != null && cur < minMillis)) minMillis else cur
        }
        // The comparison is inclusive, so the minimum day itself can be picked; with no bound,
        // every date is allowed.
        val selectable = remember(minMillis) {
            object : SelectableDates {
                override fun isSelectableDate(utcTimeMillis: Long): Boolean =
                    minMillis == null || utcTimeMillis >= minMillis
            }
        }
        // This state lives inside `if (show)`, so closing the dialog discards it and the next
        // opening starts again from `initial`.
        val state = rememberDatePickerState(
            initialSelectedDateMillis = initial,
            selectableDates = selectable
        )
        // On confirm with no day selected, `onValueChange` is skipped but the dialog still closes.
        DatePickerDialog(
            onDismissRequest = { show = false },
            confirmButton = {
                TextButton(onClick = {
                    state.selectedDateMillis?.let { onValueChange(Format.formatDate(it, "yyyy-MM-dd")) }
                    show = false
                }) { Text("确定", color = Brand.orange, fontWeight = FontWeight.SemiBold) }
            },
            dismissButton = {
                TextButton(onClick = { show = false }) { Text("取消", color = Brand.grayText) }
            },
            tonalElevation = 0.dp,
            colors = brandDateColors()
        ) { DatePicker(state = state, colors = brandDateColors()) }
    }
}

/** Grouped-by-province picker with search; writes the chosen city name back. */
@Composable
fun CityPickerField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String = "请选择城市",
    modifier: Modifier = Modifier,
    error: Boolean = false
) {
    var show by remember { mutableStateOf(false) }
    FieldValue(value, { show = true }, placeholder, modifier, error)
    // Selecting a city both reports it and closes the dialog, so the caller needs no extra
    // handling.
    if (show) CityPickerDialog(onSelect = { onValueChange(it); show = false }, onDismiss = { show = false })
}

/** City picker without a trigger field; an optional clear action is shown when both [clearLabel] and [onClear] are set. */
@Composable
fun CityPickerDialog(
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
    title: String = "选择城市",
    subtitle: String = "精确到城市即可，可搜索",
    clearLabel: String? = null,
    onClear: (() -> Unit)? = null
) {
    // Both values reset whenever the dialog leaves composition, so each opening starts at the
    // province list.
    var query by remember { mutableStateOf("") }
    // Typing in the search box clears `province`, so search results replace any open province
    // view.
    var province by remember { mutableStateOf<String?>(null) }

    // The body shows one of three modes in priority order: a non-blank query, then a chosen
    // province, then the full province list.
    AppDialog(title, subtitle, onDismiss, content = {
        SoftTextField(query, { query = it; province = null }, "搜索城市，如 福州 / 上海")
        Column(Modifier.fillMaxWidth()) {
            // A query of only spaces counts as blank and shows the province list instead of
            // results.
            if (query.isNotBlank()) {
                val hits = Cities.search(query)
                if (hits.isEmpty()) {
                    Text("没有匹配的城市", color = Brand.grayText, fontSize = 13.sp,
                        modifier = Modifier.padding(12.dp))
                } else hits.forEach { (city, prov) -> CityRow(city, prov) { onSelect(city) } }
            } else if (province != null) {
                CityRow("‹ 返回省份列表", null, color = Brand.orangeDeep) { province = null }
                // If no province matches the stored name, only the back row is shown.
                Cities.ALL.firstOrNull { it.name == province }?.cities
                    ?.forEach { city -> CityRow(city, null) { onSelect(city) } }
            } else {
                // Tapping a province only drills down; nothing is reported until a city is tapped.
                Cities.ALL.forEach { p ->
                    CityRow(p.name, "${p.cities.size} 个城市") { province = p.name }
                }
            }
        }
    }, actions = {
        if (clearLabel != null && onClear != null) DialogActionText(clearLabel) { onClear() }
        DialogActionText("取消") { onDismiss() }
        Spacer(Modifier.weight(1f))
    })
}

/**
 * Draws one tappable line used for cities, provinces and the back action. A null `hint` leaves the
 * right side empty.
 */
@Composable
private fun CityRow(name: String, hint: String?, color: Color = Brand.inkText, onClick: () -> Unit) {
    // Clipping comes before `clickable`, so the press ripple follows the rounded corners; padding
    // comes after it, so the whole padded area responds to taps.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight lets the name take the spare width and pushes the hint to the right edge.
        Text(name, color = color, fontSize = 14.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
        if (hint != null) Text(hint, color = Brand.grayText, fontSize = 11.sp)
    }
}
