/*
 * Form and dialog building blocks shared by the forms, pickers and AI dialogs: the app's dialog
 * frame with its two action styles, a labelled form row, the rounded text fields and the
 * tappable value field that opens a picker. All colors come from Brand.
 */
package com.dorvovia.starledger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.dorvovia.starledger.ui.theme.Brand

/** A rounded card dialog: title, optional subtitle, the content column and a row of actions. */
@Composable
fun AppDialog(
    title: String,
    subtitle: String?,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {}
) {
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(Brand.card).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(title, color = Brand.ink, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
            if (subtitle != null) Text(subtitle, color = Brand.grayText, fontSize = 12.sp)
            content()
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { actions() }
        }
    }
}

/** A quiet text action for a dialog's action row. */
@Composable
fun DialogActionText(text: String, color: Color = Brand.ink2, onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text(text, color = color, fontWeight = FontWeight.Bold) }
}

/** The filled main action of a dialog; [color] fills it, white text on top. */
@Composable
fun DialogActionPrimary(text: String, color: Color = Brand.leaf, enabled: Boolean = true, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = color, contentColor = Color.White)
    ) { Text(text, fontWeight = FontWeight.Bold) }
}

/** A small grey section heading with an optional hint after it. */
@Composable
fun SectionLabel(title: String, hint: String? = null) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = Brand.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        if (hint != null) Text("  $hint", color = Brand.grayText, fontSize = 11.sp)
    }
}

/** A form row: its label (a red star when [required]) above the field. */
@Composable
fun FormFieldRow(label: String, required: Boolean = false, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Row {
            Text(label, color = Brand.ink2, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            if (required) Text(" *", color = Brand.dangerRed, fontSize = 12.sp)
        }
        content()
    }
}

/** A rounded outlined text field with a grey placeholder. */
@Composable
fun SoftTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String = "",
    modifier: Modifier = Modifier,
    singleLine: Boolean = true,
    minLines: Int = 1,
    error: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    leading: (@Composable () -> Unit)? = null
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        placeholder = { Text(placeholder, color = Brand.grayText) },
        leadingIcon = leading,
        singleLine = singleLine,
        minLines = minLines,
        isError = error,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        shape = RoundedCornerShape(14.dp)
    )
}

/** A text field whose [label] shows as the placeholder and whose [suffix] follows the value. */
@Composable
fun FieldInput(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    suffix: String? = null,
    isError: Boolean = false
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        placeholder = { Text(label, color = Brand.grayText) },
        suffix = suffix?.let { { Text(it) } },
        singleLine = true,
        isError = isError,
        keyboardOptions = keyboardOptions,
        shape = RoundedCornerShape(14.dp)
    )
}

/** Shows a picked value, or the grey [placeholder] when blank; a tap calls [onClick]. */
@Composable
fun FieldValue(value: String, onClick: () -> Unit, placeholder: String, modifier: Modifier = Modifier, error: Boolean = false) {
    val shape = RoundedCornerShape(14.dp)
    Box(
        modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clip(shape)
            .border(1.dp, if (error) Brand.dangerRed else Brand.lineSoft, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        if (value.isBlank()) Text(placeholder, color = Brand.grayText) else Text(value, color = Brand.inkText)
    }
}

/** The arrow at the end of a dropdown field: up while its menu is open. */
@Composable
fun PickerTrailing(expanded: Boolean) {
    VibeIcon(if (expanded) VibeGlyph.ArrowUp else VibeGlyph.ArrowDown, null, Modifier.size(18.dp), tint = Brand.grayText)
}
