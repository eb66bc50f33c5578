/*
 * Renders one row of a lazy list of stars. The list item takes the per-star share at an absolute
 * index from a stats overview and matches it by starId against the star, merch and show lists. It
 * passes the derived values to a card body for display. Tapping a row writes its star into a
 * shared mutable edit target, so the caller must observe that state to react. Rows for stars that
 * are not followed are drawn faded.
 */
package com.dorvovia.starledger.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp

import com.dorvovia.starledger.data.Merch
import com.dorvovia.starledger.data.Show
import com.dorvovia.starledger.data.Star
import com.dorvovia.starledger.data.Stats

@Composable
private fun LazyItemScope.StarListItem(
    overview: Stats.Overview,
    stars: State<List<Star>>,
    merch: State<List<Merch>>,
    shows: State<List<Show>>,
    editTarget: MutableState<Star?>,
    absoluteIndex: Int,
) {
    // absoluteIndex must lie within overview.byStar, or the lookup throws.
    val share = overview.byStar[absoluteIndex]
    // The star is null when no record has the share's starId; the card then shows the share's name
    // and ignores taps.
    val star = stars.value.find { it.starId == share.starId }
    val merchCount = merch.value.count { it.starId == share.starId }
    val showCount = shows.value.count { it.starId == share.starId }
    // This sums entries in the live merch and show lists, separately from the counts stored in the
    // share.
    val recordCount = merchCount + showCount
    // Name of the most recent merch purchase or show for this star
    val lastAction =
        (merch.value.filter { it.starId == share.starId }.map { it.buyDate to it.name } +
            shows.value.filter { it.starId == share.starId }.map { it.date to it.title })
            .sortedByDescending { it.first }
            .firstOrNull()?.second ?: ""
    // remember(star) rebuilds the click lambda only when star changes; when there are no matching
    // entries, lastAction above is the empty string.
    SoftCard(
        Modifier
            .padding(bottom = 10.dp)
            .alpha(if (share.followed) 1f else 0.55f)
            .clickable(enabled = star != null, onClick = remember(star) { { star?.let { editTarget.value = it } } })
    ) { StarCardContent(star, share, lastAction, recordCount) }
}
