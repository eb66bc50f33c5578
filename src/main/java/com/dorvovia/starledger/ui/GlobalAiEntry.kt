/*
 * Runs AI-assisted quick bookkeeping as a small state machine kept in remembered Compose state.
 * The flow moves from a choice dialog to a description dialog, then to a confirmation dialog, and
 * sometimes to a new-star prompt. The voice dialog fills in the description and jumps to input.
 * The recognize button sends the text and the kind's field keys to AiProxyClient.parse; success
 * moves to RESULT, and failure reports the error and falls back to CHOOSE. An accepted result goes
 * through deliver, which applies it and closes. fieldsFor supplies the keys and labels for both
 * the parse request and the confirmation, and ChoiceRow draws each option.
 */
package com.dorvovia.starledger.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvovia.starledger.data.AiExperience
import com.dorvovia.starledger.data.AiProxyClient
import com.dorvovia.starledger.data.Format
import com.dorvovia.starledger.data.LedgerStore
import com.dorvovia.starledger.data.ShowExpense
import com.dorvovia.starledger.data.Star
import com.dorvovia.starledger.ui.theme.Brand
import kotlinx.coroutines.launch

/**
 * 顶层「AI 快速记账」入口。
 *
 * 流程：选方式（语音 / 文字 / 图片-敬请期待）→ 文字描述 → AI 识别 → [AiConfirmDialog] 确认/修改 → 采纳。
 * 新星先确认入库（[NewStarPromptDialog]）。
 *
 * 图片入口暂灰。系统语音识别零 Key。
 */
@Composable
internal fun GlobalAiEntry(
    context: Context,
    store: LedgerStore,
    onClose: () -> Unit,
    onApply: (kind: String, fields: Map<String, String>, expenses: List<ShowExpense>, occurrences: List<AiProxyClient.SuggestOccurrence>) -> Unit,
    onMessage: (String) -> Unit,
) {
    // rememberCoroutineScope is cancelled when this composable leaves composition, so a parse
    // still in flight is dropped when the entry is closed.
    val scope = rememberCoroutineScope()
    // stage and showVoice together decide which dialog is drawn: while showVoice is true, the
    // CHOOSE and INPUT dialogs are suppressed so only the voice dialog shows.
    var stage by remember { mutableStateOf(Stage.CHOOSE) }
    // kind is either "show" or "merch". It selects the field keys, the placeholder, and whether
    // the new-star check runs on accept.
    var kind by remember { mutableStateOf("show") }
    var text by remember { mutableStateOf("") }
    // busy blocks the recognize button and the voice button while a parse is pending, so repeated
    // taps cannot launch overlapping requests.
    var busy by remember { mutableStateOf(false) }
    // Holds the last successful parse; the RESULT stage draws nothing while this is null.
    var result by remember { mutableStateOf<AiProxyClient.ParseResponse?>(null) }
    var showVoice by remember { mutableStateOf(false) }
    // 新星确认：采纳后待确认的结果 + 弹窗数据
    var pendingAccept by remember { mutableStateOf<AiAcceptResult?>(null) }
    // The pending* values back the new-star prompt, which is shown only while pendingAccept is
    // non-null.
    var pendingStarName by remember { mutableStateOf("") }
    var pendingStarId by remember { mutableStateOf("") }
    var pendingAvatar by remember { mutableStateOf("") }
    var pendingNote by remember { mutableStateOf("") }

    if (stage == Stage.CHOOSE && !showVoice) {
        AppDialog(
            title = "AI 快速记账",
            subtitle = "选一种方式，AI 帮你把字段填好",
            onDismiss = onClose,
            content = {
                ChoiceRow(VibeGlyph.Mic, "语音录入", "说出来，自动转成文字", Brand.leaf) { showVoice = true }
                ChoiceRow(VibeGlyph.TextDoc, "文字录入", "写一句话描述这笔消费", Brand.orangeDeep) { stage = Stage.INPUT }
                ChoiceRow(VibeGlyph.Image, "图片录入", "即将上线，敬请期待", Brand.grayText, enabled = false) {
                    onMessage("图片录入即将上线，先试试语音或文字")
                }
                Text(
                    "文字/图片识别需开启联网功能并配好 AI；系统语音识别不消耗 Key。",
                    color = Brand.grayText, fontSize = 10.5.sp, lineHeight = 15.sp,
                )
            },
            actions = { DialogActionText("关闭") { onClose() } },
        )
    }

    // The recognized text replaces any typed text before stage switches to INPUT, so the input
    // dialog opens prefilled. Dismissing leaves stage unchanged, which returns the user to the
    // choice dialog.
    if (showVoice) {
        VoiceInputDialog(
            context,
            { recognized ->
                text = recognized
                showVoice = false
                stage = Stage.INPUT
            },
            onMessage,
            { showVoice = false },
        )
    }

    // Only the keys are used here; they tell the backend which fields to extract for this kind.
    if (stage == Stage.INPUT && !showVoice) {
        val (fields, labels) = fieldsFor(kind)
        AppDialog(
            title = "描述这笔账",
            subtitle = "一句话说清，AI 会理解并联网核实，确认后才填入",
            onDismiss = onClose,
            content = {
                Text("记成哪一类？", color = Brand.grayText, fontSize = 12.sp)
                Row {
                    // Switching kind keeps the typed text, but it changes the field keys sent on
                    // the next parse and the labels shown in the result.
                    SelectableChip("演出 / 看演唱会", kind == "show") { kind = "show" }
                    Spacer(Modifier.width(8.dp))
                    SelectableChip("周边 / 买谷子", kind == "merch") { kind = "merch" }
                }
                Spacer(Modifier.height(4.dp))
                TextField(
                    value = text,
                    onValueChange = { text = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = Brand.inkText, fontSize = 14.sp),
                    placeholder = { Text(if (kind == "show") "例：5月在上海地球的罗曼蒂克 看了韦礼安，地下动车票755" else "例：买了蓝奏椰乳，31.6块", color = Brand.grayText) },
                )
                VoiceInputButton(context, !busy, onResult = { spoken ->
                    text = if (text.isBlank()) spoken else "$text $spoken"
                }, onMessage)
            },
            actions = {
                DialogActionText("取消") { onClose() }
                Spacer(Modifier.weight(1f))
                DialogActionPrimary(
                    text = if (busy) "识别中…" else "识别",
                    enabled = !busy,
                    onClick = {
                        if (text.isBlank()) { onMessage("先说一句或写一句描述"); return@DialogActionPrimary }
                        busy = true
                        scope.launch {
                            // parse is wrapped in a Result. busy is cleared before folding, so both
                            // the success and failure branches re-enable the buttons.
                            val res = runCatching { AiProxyClient.parse(kind, text, fields) }
                            busy = false
                            res.fold(
                                onSuccess = { result = it; stage = Stage.RESULT },
                                onFailure = { onMessage("识别失败：${it.message}"); stage = Stage.CHOOSE },
                            )
                        }
                    },
                )
            },
        )
    }

    if (stage == Stage.RESULT) {
        val r = result
        if (r != null) {
            // Labels are rebuilt from the current kind, so they match the keys that were sent to
            // parse.
            val labels = fieldsFor(kind).second
            AiConfirmDialog(
                suggestions = r.suggestions,
                labels = labels,
                note = r.note,
                warning = r.warning,
                questions = r.questions,
                ticketTiers = r.ticketTiers,
                expenses = r.expenses,
                occurrences = r.occurrences,
                candidatesFor = { field -> AiExperience.candidates(store, kind, field) },
                onClose = { stage = Stage.INPUT },
                onAccept = { accepted ->
                    val starName = accepted.fields["starName"]?.trim().orEmpty()
                    if (accepted.fields.isEmpty() && accepted.expenses.isEmpty() && accepted.occurrences.isEmpty()) {
                        // When nothing was accepted, stage stays at RESULT and the confirmation
                        // dialog stays open.
                        onMessage("没有采纳任何内容")
                    } else if (kind == "show" && starName.isNotBlank() && !starExistsInStore(store, starName)) {
                        // The star is written to the store before the prompt opens, so it exists
                        // even if the user skips adding an avatar and note. pendingAccept is set
                        // last, and that is what makes the prompt appear.
                        val sid = Format.uid("st")
                        store.upsertStar(Star(starId = sid, name = starName, followAt = System.currentTimeMillis()))
                        pendingStarId = sid; pendingStarName = starName; pendingAvatar = ""; pendingNote = ""
                        pendingAccept = accepted
                    } else {
                        deliver(onApply, onClose, kind, accepted)
                    }
                },
            )
        }
    }

    // The captured pa is delivered whichever way the prompt ends; pendingAccept is cleared only
    // after delivery.
    pendingAccept?.let { pa ->
        NewStarPromptDialog(
            pendingStarName,
            pendingAvatar,
            pendingNote,
            pendingStarId,
            { pendingAvatar = it },
            { pendingNote = it },
            {
                deliver(onApply, onClose, kind, pa); pendingAccept = null
            },
            {
                // 写入头像 + 备注后再采纳
                val cur = store.stars.value.firstOrNull { it.starId == pendingStarId }
                // The star is re-read by id so the copy keeps the stored fields, and only
                // avatar and note are overwritten. If the star is no longer found, delivery
                // still happens without the update.
                if (cur != null) store.upsertStar(cur.copy(avatar = pendingAvatar, note = pendingNote))
                deliver(onApply, onClose, kind, pa); pendingAccept = null
            },
        )
    }
}

/**
 * The result is applied before the entry closes, so onApply receives the accepted data while the
 * caller's state is still intact.
 */
private fun deliver(onApply: (String, Map<String, String>, List<ShowExpense>, List<AiProxyClient.SuggestOccurrence>) -> Unit, onClose: () -> Unit, kind: String, a: AiAcceptResult) {
    onApply(kind, a.fields, a.expenses, a.occurrences)
    onClose()
}

/** 字段定义（接口键 + 中文标签）。 */
private fun fieldsFor(kind: String): Pair<List<String>, Map<String, String>> =
    if (kind == "show")
        /**
         * For "show" there are seven keys, with starName among them, and the new-star check
         * depends on that key. Any other kind falls through to the five merch keys.
         */
        listOf("starName", "title", "city", "venue", "date", "seat", "ticketCost") to mapOf(
            "starName" to "歌手 / 明星", "title" to "演出名称", "city" to "城市", "venue" to "场馆",
            "date" to "观演日期", "seat" to "座位", "ticketCost" to "门票金额",
        )
    else
        listOf("name", "price", "category", "channel", "buyDate") to mapOf(
            "name" to "周边名称", "price" to "价格", "category" to "分类", "channel" to "渠道", "buyDate" to "购买日期",
        )

@Composable
private fun ChoiceRow(glyph: VibeGlyph, title: String, sub: String, tint: Color, enabled: Boolean = true, onClick: () -> Unit) {
    // Disabled rows get a half-alpha background and a gray title, and clickable(enabled = false)
    // ignores taps on them.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(if (enabled) Brand.chipIdle else Brand.chipIdle.copy(alpha = 0.5f))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 42dp circle holds the glyph, tinted with the row colour at 14% alpha.
        Box(
            modifier = Modifier.size(42.dp).clip(CircleShape).background(tint.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) { VibeIcon(glyph, null, Modifier.size(22.dp), tint) }
        Spacer(Modifier.width(12.dp))
        // weight(1f) lets the text column take the remaining width, pushing the arrow to the row's
        // end.
        Column(Modifier.weight(1f)) {
            Text(title, color = if (enabled) Brand.inkText else Brand.grayText, fontSize = 14.sp)
            Spacer(Modifier.height(2.dp))
            Text(sub, color = Brand.grayText, fontSize = 11.sp)
        }
        VibeIcon(VibeGlyph.KeyboardArrowRight, null, Modifier.size(16.dp), Brand.grayText)
    }
}
