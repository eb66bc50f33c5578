/*
 * Builds a list row that slides left under a horizontal drag to uncover a right-aligned strip of
 * action buttons. Whether the row is open is decided by the caller through expanded, which a
 * launched effect turns into an animated offset. During a drag, the gesture handler moves the same
 * offset directly. When the drag ends, it reports the result back through onExpand or onCollapse.
 * SwipeAction supplies one fixed-width, tinted button to place in the actions slot.
 */
package com.dorvovia.starledger.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvovia.starledger.ui.theme.Brand
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Swipe-to-action row: drag the content left to reveal [actions] behind it.
 * The open state is controlled from outside through [expanded].
 */
@Composable
fun SwipeReveal(
    expanded: Boolean,
    onExpand: () -> Unit,
    onCollapse: () -> Unit,
    modifier: Modifier = Modifier,
    actions: @Composable RowScope.() -> Unit,
    content: @Composable () -> Unit,
) {
    // This equals the width of two 72dp SwipeAction cells.
    val actionWidth = 144.dp
    val density = LocalDensity.current
    // The drag limit in pixels, for example 288 at a density of 2.0.
    val maxPx = with(density) { actionWidth.toPx() }
    // The drag callbacks are not suspend functions, so they launch their animations in this scope.
    val scope = rememberCoroutineScope()
    // The offset stays between -maxPx (fully open) and 0 (closed), and is kept across
    // recompositions.
    val offsetX = remember { Animatable(0f) }
    // The gesture block below outlives recompositions, so it reads these for the latest values.
    val expandedNow by rememberUpdatedState(expanded)
    val onExpandNow by rememberUpdatedState(onExpand)
    val onCollapseNow by rememberUpdatedState(onCollapse)

    // This effect restarts whenever expanded or maxPx changes, so a change from the caller
    // animates the row to the matching end position.
    LaunchedEffect(expanded, maxPx) {
        offsetX.animateTo(if (expanded) -maxPx else 0f, spring())
    }

    // The clip gives the action panel and the sliding content the same rounded corners.
    Box(modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp))) {
        // Action panel pinned to the right
        Row(
            Modifier
                .matchParentSize()
                .clip(RoundedCornerShape(18.dp))
                .background(Brand.chipIdle),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) { actions() }

        // Draggable content on top
        Box(
            Modifier
                .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                .pointerInput(maxPx) {
                    // These are reset at each drag start and rebuilt when maxPx changes, because
                    // pointerInput is keyed on it.
                    var start = 0f
                    var total = 0f
                    // Each delta is added up and clamped to the range -maxPx..0. On release, the
                    // row opens only if it moved past 40% of maxPx. With maxPx 288, ending below
                    // -115.2 opens it. A cancelled drag goes back to the position given by
                    // expanded.
                    detectHorizontalDragGestures(
                        onDragStart = { start = offsetX.value; total = 0f },
                        onDragEnd = {
                            val open = (start + total) < -maxPx * 0.4f
                            scope.launch { offsetX.animateTo(if (open) -maxPx else 0f, spring()) }
                            if (open) onExpandNow() else onCollapseNow()
                        },
                        onDragCancel = {
                            scope.launch { offsetX.animateTo(if (expandedNow) -maxPx else 0f, spring()) }
                        },
                        onHorizontalDrag = { _, delta ->
                            total += delta
                            val target = (start + total).coerceIn(-maxPx, 0f)
                            scope.launch { offsetX.snapTo(target) }
                        },
                    )
                }
        ) { content() }
    }
}

@Composable
fun RowScope.SwipeAction(text: String, color: Color, onClick: () -> Unit) {
    // The background uses the color at 14% alpha, while the label uses the full color.
    Box(
        Modifier.fillMaxHeight().width(72.dp)
            .background(color.copy(alpha = 0.14f))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = color, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
}
