/*
 * Pieces shared by the merch and show forms: the hero's "more" menu, the copy-a-recent-record
 * chip row, the quantity stepper and the fixed footer with the total and the save action.
 */
package com.dorvovia.starledger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvovia.starledger.data.Format
import com.dorvovia.starledger.ui.theme.Brand

/** A glass "⋯" button for the hero that opens a menu of [actions]; danger items show in red. */
@Composable
fun MoreMenuButton(actions: List<MoreAction>) {
    var open by remember { mutableStateOf(false) }
    // The menu sits in the same Box as the button, so it anchors to the button.
    Box {
        HeroGlassButton("⋯", { open = true })
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            actions.forEach { action ->
                DropdownMenuItem(
                    text = { Text(action.label, color = if (action.danger) Brand.dangerRed else Brand.inkText) },
                    onClick = {
                        open = false
                        action.onClick()
                    }
                )
            }
        }
    }
}

/**
 * A labelled, horizontally scrolling row of chips, one per (id, label) in [items]; the chip whose
 * id equals [selectedId] shows as selected. Nothing is drawn when [items] is empty.
 */
@Composable
fun QuickPickRow(
    title: String,
    hint: String?,
    items: List<Pair<String, String>>,
    selectedId: String?,
    onPick: (String) -> Unit
) {
    if (items.isEmpty()) return
    Column(Modifier.fillMaxWidth()) {
        SectionLabel(title, hint)
        Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            items.forEach { (id, label) ->
                SelectableChip(label, id == selectedId) { onPick(id) }
            }
        }
    }
}

/** "−  value  +": the buttons only report taps; the caller decides the new value and its bounds. */
@Composable
fun NumberStepper(value: Int, onDecrement: () -> Unit, onIncrement: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        StepperButton("−", onDecrement)
        Text(
            value.toString(),
            modifier = Modifier.widthIn(min = 48.dp).padding(horizontal = 8.dp),
            color = Brand.inkText,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        StepperButton("+", onIncrement)
    }
}

@Composable
private fun StepperButton(symbol: String, onClick: () -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(shape)
            .background(Brand.chipIdle)
            .border(1.dp, Brand.lineSoft, shape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(symbol, color = Brand.leaf, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * The form's fixed bottom bar: [error] (when not null) above a row with [label] and the formatted
 * [amount] on the left, then a cancel action and the [confirmText] primary action.
 */
@Composable
fun FormFooter(
    label: String,
    amount: Double,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    confirmText: String,
    error: String?
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Brand.card)
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 10.dp)
    ) {
        if (error != null) {
            Text(error, color = Brand.dangerRed, fontSize = 11.5.sp, modifier = Modifier.padding(bottom = 6.dp))
        }
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(label, color = Brand.grayText, fontSize = 11.sp)
                Text(
                    Format.formatAmount(amount),
                    color = Brand.inkText,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 1
                )
            }
            DialogActionText(text = "取消", onClick = onCancel)
            DialogActionPrimary(text = confirmText, onClick = onConfirm)
        }
    }
}
