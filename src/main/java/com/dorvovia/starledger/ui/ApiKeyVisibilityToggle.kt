/*
 * Builds a small brand-coloured clickable label that flips a shared boolean and reads hide while
 * it is true, show while it is false.
 */
package com.dorvovia.starledger.ui

import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.dorvovia.starledger.ui.theme.Brand

/**
 * Returns the content as a lambda, so callers can hand it to another composable's slot.
 */
internal fun apiKeyVisibilityToggle(showKey: MutableState<Boolean>): @Composable () -> Unit = {
    Text(
        text = if (showKey.value) "隐藏" else "显示",
        modifier = Modifier.clickable { showKey.value = !showKey.value },
        color = Brand.leaf,
        fontSize = 11.sp,
    )
}
