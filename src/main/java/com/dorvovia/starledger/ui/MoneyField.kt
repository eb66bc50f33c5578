/*
 * Renders a decimal money input that keeps its own text state and reports each edit as the Double
 * that parseAmount gives for the text. Amounts at or below 0.0 show as empty text.
 */
package com.dorvovia.starledger.ui

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

import com.dorvovia.starledger.data.Format

/** 金额输入：0 显示为空 + 灰色占位 0.00，实际值仍是 0；用户输入真实金额即可。
 *  文本在输入时保持原样，由 parseAmount 求值 */
@Composable
fun MoneyField(
    amount: Double,
    onAmountChange: (Double) -> Unit,
    modifier: Modifier = Modifier,
    error: Boolean = false,
    stateKey: Any? = null,
) {
    // Keyed on stateKey, so a new key rebuilds the text from the current amount.
    var text by remember(stateKey) {
        mutableStateOf(if (amount <= 0.0) "" else Format.formatAmount(amount, false))
    }
    // 外部改值时同步文本；金额没真变不覆写（否则会吞掉正在编辑的表达式）
    LaunchedEffect(amount) {
        // Both sides are compared after round2, so text "12.5" with amount 12.50 counts as equal
        // and the text is left as typed.
        if (Format.round2(parseAmount(text)) != Format.round2(amount)) {
            text = if (amount <= 0.0) "" else Format.formatAmount(amount, false)
        }
    }
    FieldInput(
        value = text,
        onValueChange = { v ->
            text = v
            onAmountChange(parseAmount(v))
        },
        label = "0.00",          // 0 显示为空 + 灰色占位 0.00，实际值仍是 0
        modifier = modifier,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        suffix = "元",
        isError = error,
    )
}
