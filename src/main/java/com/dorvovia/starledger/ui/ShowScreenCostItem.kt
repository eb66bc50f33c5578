/*
 * Draws one lazy-list item: a rounded, shadowed card that lists a show's cost breakdown, built
 * from the ShowStats given to the constructor. The header counts the entries with a positive
 * amount, and the body draws one CostScaleLine per such entry in list order, so the count and the
 * drawn lines always agree.
 */
package com.dorvovia.starledger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorvovia.starledger.data.Stats
import com.dorvovia.starledger.ui.theme.Brand

internal class ShowScreenCostItem(
    private val stats: Stats.ShowStats,
) {

    @Composable
    operator fun LazyItemScope.invoke() {
        // The shadow comes before the clip so it is drawn outside the rounded shape, and the clip
        // comes before the background so the card fill gets the 22dp corners.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(14.dp, RoundedCornerShape(22.dp), ambientColor = Color(0x14101828), spotColor = Color(0x26101828))
                .clip(RoundedCornerShape(22.dp))
                .background(Brand.card)
                .padding(horizontal = 15.dp, vertical = 14.dp)
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "费用构成", modifier = Modifier.weight(1f), color = Brand.ink,
                    fontSize = 12.5.sp, fontWeight = FontWeight.ExtraBold,
                    letterSpacing = (-0.1f).sp,
                )
                // This uses the same amount > 0 test as the loop below, so zero or negative
                // entries are neither counted nor drawn; if every amount is zero the header shows
                // 0 and the body stays empty.
                Text(
                    "${stats.costBreakdown.count { it.amount > 0 }} 项",
                    color = Brand.grayText, fontSize = 10.sp, fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.height(8.dp))
            for (c in stats.costBreakdown) {
                // For example, amounts 300, 0 and 50 give two lines and a header count of 2; the
                // last argument is true only for the entry whose key is exactly "ticketCost".
                if (c.amount > 0) CostScaleLine(c.label, c.amount, c.percent, c.key == "ticketCost")
            }
        }
        // This sits outside the Column, so it spaces the card from the next list item instead of
        // padding the inside of the card.
        Spacer(Modifier.height(8.dp))
    }
}
