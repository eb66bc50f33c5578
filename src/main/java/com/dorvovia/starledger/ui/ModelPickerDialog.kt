/*
 * Shows a modal dialog for choosing a speech or language model id, filtering a recommended list,
 * the user's own added ids and the full catalogue with one shared search query. The chosen id is
 * passed to onSelect, and the dialog then closes through onDismiss. Custom ids are added and
 * removed through SettingsController, whose per-kind lists are read again on each recomposition.
 * ModelPickerRow draws every selectable entry and PickerSectionLabel heads each group. For the
 * voice kind, an extra row maps a blank id to the phone's own recognizer.
 */
package com.dorvovia.starledger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvovia.starledger.data.AiModels
import com.dorvovia.starledger.ui.theme.Brand

/**
 * 模型选择弹层：可搜索推荐、自定义与全部模型，也可新增自定义模型名。
 */
@Composable
fun ModelPickerDialog(
    kind: ModelPickerKind,
    current: String,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit
) {
    val ctx = LocalContext.current
    var query by remember { mutableStateOf("") }
    var newModel by remember { mutableStateOf("") }
    // isVoice picks every source below (custom list, catalogue, recommended set, titles and
    // placeholders), so any kind other than VOICE gets the language-model lists.
    val isVoice = kind == ModelPickerKind.VOICE
    val custom = if (isVoice) SettingsController.customVoiceModels else SettingsController.customLangModels
    val options = if (isVoice) AiModels.voiceModels else AiModels.languageModels
    // 「推荐」= 顶部一键选用的常用模型
    val recommended = if (isVoice) {
        // Voice recommendations are fixed ids that are kept only if AiModels.voiceModels contains
        // them, so an id absent from the catalogue drops out instead of showing as a row.
        listOf("hy-asr-3.0", "wand-asr-v1", "tenlai-asr-v1.0").filter { options.contains(it) }
    } else {
        AiModels.recommended
    }
    // The query is trimmed once. match treats a blank query as matching everything and otherwise
    // does a case-insensitive substring test, so "QWEN" matches "qwen-turbo". The three filters
    // are independent, so one id can appear in several sections.
    val q = query.trim()
    fun match(s: String) = q.isBlank() || s.contains(q, ignoreCase = true)
    val recShown = recommended.filter { match(it) }
    val custShown = custom.filter { match(it) }
    val allShown = options.filter { match(it) }
    // Whitespace-only input is ignored. Otherwise the trimmed id is stored first, then selected,
    // then the field is cleared and the dialog closed, so adding and choosing happen in one step.
    fun commitAdd() {
        val v = newModel.trim()
        if (v.isNotEmpty()) {
            SettingsController.addCustomModel(ctx, v, isVoice)
            onSelect(v)
            newModel = ""
            onDismiss()
        }
    }
    // Turning off the platform default width lets the card span the screen minus its 20dp outer
    // padding instead of the narrower standard dialog width.
    androidx.compose.ui.window.Dialog(
        onDismissRequest = onDismiss,
        properties = androidx.compose.ui.window.DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // Padding placed before clip acts as an outer margin, and padding placed after background
        // spaces the content inside the rounded white card.
        androidx.compose.foundation.layout.Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 20.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(Brand.cardWhite)
                .padding(horizontal = 20.dp, vertical = 18.dp),
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(if (isVoice) "选择语音模型" else "选择解析模型", color = Brand.inkText, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(
                if (isVoice) "留空则用本地语音识别 · 可搜索、可新增" else "只用对话模型解析账本 · 可搜索、可新增",
                color = Brand.grayText, fontSize = 12.sp
            )
            // 搜索框
            Spacer(Modifier.height(12.dp))
            TextField(
                value = query, onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = Brand.inkText, fontSize = 13.sp),
                placeholder = if (isVoice) {
                    { Text("搜索（如 hy-asr、turbo）", color = Brand.grayText, fontSize = 12.sp) }
                } else {
                    { Text("搜模型（如 glm-4、qwen、vl）", color = Brand.grayText, fontSize = 12.sp) }
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { /* keep open */ }),
                singleLine = true
            )
            // 可滚动列表区
            Spacer(Modifier.height(12.dp))
            // Capping the height at 360dp and adding vertical scrolling keeps long catalogues
            // scrollable while the add field and cancel action stay visible below.
            androidx.compose.foundation.layout.Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 360.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                // 语音默认（留空）= 本地语音识别；不走模型列表
                if (isVoice && match("本地语音识别")) {
                    // This row appears only for voice and only when the query matches its label.
                    // It counts as selected when current is blank, and choosing it reports an
                    // empty string.
                    val selected = current.isBlank()
                    ModelPickerRow(
                        "本地语音识别（推荐）", "不联网 · 不花 Key · 用手机自带引擎", "本地",
                        tagColor = Brand.leaf, selected = selected,
                        onSelect = { onSelect(AiModels.LOCAL_VOICE); onDismiss() }
                    )
                    Spacer(Modifier.height(10.dp))
                }
                if (recShown.isNotEmpty()) {
                    PickerSectionLabel(if (isVoice) "推荐 · 语音模型" else "推荐 · 对话模型")
                    // A row is selected by exact string equality with current, so "glm-4" does not
                    // mark "glm-4-flash". Tapping a row reports its id and closes the dialog.
                    for (id in recShown) ModelPickerRow(id, tag = AiModels.tag(id), selected = id == current, onSelect = { onSelect(id); onDismiss() })
                    Spacer(Modifier.height(10.dp))
                }
                if (custShown.isNotEmpty()) {
                    PickerSectionLabel("我新增的")
                    // Only the user's own entries get a delete action. onDelete calls
                    // removeCustomModel and leaves the dialog open and onSelect untouched.
                    for (id in custShown) ModelPickerRow(
                        id, tag = AiModels.tag(id), selected = id == current,
                        onSelect = { onSelect(id); onDismiss() },
                        onDelete = { SettingsController.removeCustomModel(ctx, id, isVoice) }
                    )
                    Spacer(Modifier.height(10.dp))
                }
                if (allShown.isNotEmpty()) {
                    // The header count is options.size, the whole catalogue, not the number of
                    // rows left after filtering.
                    PickerSectionLabel("全部（${options.size}）")
                    for (id in allShown) ModelPickerRow(id, tag = AiModels.tag(id), selected = id == current, onSelect = { onSelect(id); onDismiss() })
                }
                // The no-match hint is shown only for the language kind, and only when all three
                // filtered lists are empty.
                if (!isVoice && recShown.isEmpty() && custShown.isEmpty() && allShown.isEmpty()) {
                    Text("没有匹配的模型，可在下方新增。", color = Brand.grayText, fontSize = 12.sp)
                }
            }
            // 新增输入
            Spacer(Modifier.height(12.dp))
            androidx.compose.foundation.layout.Box(
                modifier = Modifier.fillMaxWidth().height(1.dp).background(Brand.lineSoft)
            )
            Spacer(Modifier.height(10.dp))
            Text("不在清单里？新增一个模型名", color = Brand.ink, fontSize = 12.sp)
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextField(
                    value = newModel, onValueChange = { newModel = it },
                    modifier = Modifier.weight(1f),
                    textStyle = TextStyle(color = Brand.inkText, fontSize = 13.sp),
                    placeholder = if (isVoice) {
                        { Text("精确 id，如 hy-asr-novoice-v1、whisper-large-v3、paraformer-v2", color = Brand.grayText, fontSize = 12.sp) }
                    } else {
                        { Text("精确 id，如 gpt-4o-mini", color = Brand.grayText, fontSize = 12.sp) }
                    },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { commitAdd() }),
                    singleLine = true
                )
                Spacer(Modifier.width(8.dp))
                // This button and the keyboard Done action both call commitAdd, so they behave
                // identically, including ignoring blank input.
                androidx.compose.foundation.layout.Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(Brand.leaf)
                        .clickable { commitAdd() }
                        .padding(horizontal = 14.dp, vertical = 14.dp)
                ) { Text("添加", color = Brand.cardWhite, fontSize = 13.sp) }
            }
            // 取消
            Spacer(Modifier.height(12.dp))
            androidx.compose.foundation.layout.Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weighted Spacer after the text takes the remaining width, which keeps the
                // cancel action at the start of the row.
                DialogActionText("取消", onClick = onDismiss)
                androidx.compose.foundation.layout.Spacer(Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun PickerSectionLabel(text: String) {
    // Used as the heading above each list group, with vertical padding separating it from the
    // rows.
    Text(text, color = Brand.grayText, fontSize = 11.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(vertical = 6.dp))
}

/**
 * tagColor is derived from tag: "对话" or "本地" gives Brand.leaf, any other tag gives
 * Brand.warnAmber. The second line shows sub when it is given, otherwise the tag itself.
 */
@Composable
private fun ModelPickerRow(
    id: String,
    sub: String? = null,
    tag: String,
    tagColor: Color = if (tag == "对话" || tag == "本地") Brand.leaf else Brand.warnAmber,
    selected: Boolean,
    onSelect: () -> Unit,
    onDelete: (() -> Unit)? = null
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) Brand.leafSoft else Brand.chipIdle)
            .clickable { onSelect() }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(id, color = Brand.inkText, fontSize = 13.sp)
            Text(sub ?: tag, color = tagColor, fontSize = 10.sp)
        }
        if (selected) Text("已选", color = Brand.leaf, fontSize = 11.sp)
        if (onDelete != null) {
            Spacer(Modifier.width(10.dp))
            // The delete label has its own clickable nested inside the row's clickable. A tap on
            // it runs onDelete, while a tap anywhere else on the row runs onSelect.
            Text("删除", color = Brand.dangerRed, fontSize = 11.sp, modifier = Modifier.clickable { onDelete() })
        }
    }
    // This spacer is emitted after the Row into the caller's column, giving a 4dp gap between
    // stacked rows.
    Spacer(Modifier.height(4.dp))
}
