/*
 * Renders a card body inside a column. It shows a scrollable row of range-preset chips, an
 * optional date-range field, and a list of star activity rows. The chips and the date field write
 * into rangePreset, customFrom and customTo, which the caller owns; the caller also supplies the
 * activity list for that range. Tapping an activity row sends a DetailFilter for that star to
 * onOpenDetail. At most eight rows are drawn, followed by a count of the rest.
 */
package com.dorvovia.starledger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvovia.starledger.data.Star
import com.dorvovia.starledger.data.Stats
import com.dorvovia.starledger.ui.theme.Brand

/**
 * Keeps no state of its own. Every selection lives in the passed-in MutableState objects, so
 * reading them here recomposes the card when the caller or a chip changes them.
 */
class HomeScreenSoftCardContent(
    private val activity: List<Stats.StarActivity>,
    private val rangePreset: MutableState<String>,
    private val customFrom: MutableState<String>,
    private val customTo: MutableState<String>,
    private val onOpenDetail: (DetailFilter) -> Unit,
    private val stars: State<List<Star>>
) {
    /**
     * Because invoke is an extension on ColumnScope, it can only be called inside a Column, which
     * stacks its children vertically.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        CardHead("明星足迹", extra = null)
        Spacer(Modifier.height(9.dp))
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            // Each label is also the value stored in rangePreset, so a chip is active when
            // rangePreset equals its label exactly. The fourth label is the custom preset that the
            // later checks compare against.
            listOf("全部", "今年", "近90天", "自定义").forEach { p ->
                val active = rangePreset.value == p
                Box(
                    Modifier.clip(RoundedCornerShape(12.dp))
                        .background(if (active) Brand.solid else Brand.chipIdle)
                        .clickable { rangePreset.value = p }
                        .padding(horizontal = 11.dp, vertical = 6.dp)
                ) {
                    // The custom chip shows the chosen range once both dates are set
                    Text(
                        if (p == "自定义" && rangePreset.value == "自定义" && customFrom.value
                                .isNotBlank() && customTo.value.isNotBlank()
                        ) "${
                            customFrom.value.replace(
                                "-",
                                "."
                            )
                        } ~ ${customTo.value.replace("-", ".")}" else p,
                        color = if (active) Brand.onSolid else Brand.grayText,
                        fontSize = 10.5.sp,
                        fontWeight = if (active) FontWeight.Bold else FontWeight.Medium
                    )
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        // The date field appears only for the custom preset, and its callback writes both ends
        // together on every change.
        if (rangePreset.value == "自定义") {
            DateRangeField(
                start = customFrom.value,
                end = customTo.value,
                onRangeChange = { f, t ->
                    customFrom.value = f; customTo.value = t
                },
                placeholder = "开始时间 ~ 结束时间"
            )
            Spacer(Modifier.height(4.dp))
        }
        // With no activity, the custom preset with either date blank shows a prompt to pick both
        // dates. Every other case reports that nothing was recorded in the range.
        if (activity.isEmpty()) Text(
            if (rangePreset.value == "自定义" && (customFrom.value
                    .isBlank() || customTo.value.isBlank())
            ) "选好开始和结束日期就能看到统计" else "这段时间还没有记账",
            Modifier.padding(vertical = 12.dp),
            Brand.grayText,
            fontSize = 12.sp
        )
        else activity.take(8).forEachIndexed { i, s ->
            StarActivityRow(
                s.name,
                stars.value.firstOrNull { it.starId == s.starId }?.avatar ?: "",
                s.showCount,
                s.merchItems,
                s.showCount + s.merchItems
            ) { onOpenDetail(DetailFilter("${s.name} · 明细", s.starId)) }
            // After the row at index 7, a trailing line counts the stars left out; with 11 entries
            // it reads 3.
            if (i == activity.take(8).lastIndex && activity.size > 8) Text(
                "还有 ${activity.size - 8} 位",
                Modifier.padding(top = 6.dp),
                Brand.grayText,
                fontSize = 10.5.sp
            )
        }
    }
}
