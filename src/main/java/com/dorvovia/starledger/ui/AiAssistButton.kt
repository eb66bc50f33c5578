/*
 * Renders an assist button that opens an input dialog, sends the typed description and the first
 * selected image to the proxy's smart parse, and shows the returned suggestions in a confirmation
 * dialog. Remembered state picks the visible dialog: showInput for input, a non-null suggest for
 * confirmation and a non-null pendingStar for the new-star prompt. When a show is accepted with a
 * star name not in the store, the star is created first and results are handed back only after
 * that prompt is accepted or declined. All three hand-back points call deliver.
 */
package com.dorvovia.starledger.ui

import android.content.Context
import android.util.Base64

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue

import com.dorvovia.starledger.data.AiExperience
import com.dorvovia.starledger.data.AiProxyClient
import com.dorvovia.starledger.data.Format
import com.dorvovia.starledger.data.ImageStore
import com.dorvovia.starledger.data.LedgerStore
import com.dorvovia.starledger.data.ShowExpense
import com.dorvovia.starledger.data.Star

import kotlinx.coroutines.launch

/**
 * 智能识别 ✦ 按钮：输入描述 / 选图 → 调代理 parseSmart 识别 → 确认面板。
 * - isEdit 决定请求动作为 edit 或 new；edit 模式下确认面板对照当前值。
 * - kind 为 show 且采纳了库中不存在的星名时，先建星再弹出首配面板。
 * 网络开关关闭时本按钮不渲染。
 */
@Composable
fun AiAssistButton(
    context: Context,
    kind: String,
    fields: List<String>,
    fieldLabels: Map<String, String>,
    images: List<String>,
    inputHint: String,
    isEdit: Boolean = false,
    currentValues: Map<String, String> = emptyMap(),
    onApply: (Map<String, String>, List<ShowExpense>, List<AiProxyClient.SuggestOccurrence>) -> Unit,
    onMessage: (String) -> Unit,
) {
    val networkEnabled = SettingsController.networkEnabled
    // With networking off, nothing is drawn and no state is remembered.
    if (!networkEnabled) return

    val scope = rememberCoroutineScope()
    val store = LedgerStore.get(context)
    var showInput by remember { mutableStateOf(false) }
    var desc by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var suggest by remember { mutableStateOf<AiProxyClient.ParseResponse?>(null) }
    // Holds the accepted result while the new-star prompt is open; the next four values describe
    // the star just created and the prompt's inputs.
    var pendingStar by remember { mutableStateOf<AiAcceptResult?>(null) }
    var pendingStarName by remember { mutableStateOf("") }
    var pendingStarId by remember { mutableStateOf("") }
    var starAvatarUri by remember { mutableStateOf("") }
    var starNote by remember { mutableStateOf("") }

    HeroGlassButton("✦", onClick = { showInput = true })

    if (showInput) {
        // Recognition needs a non-blank description or at least one image. Only the first image is
        // resolved and sent, as unwrapped Base64.
        AiInputDialog(context, inputHint, desc, busy,
            onDescChange = { desc = it }, onClose = { showInput = false },
            onRecognize = {
                if (desc.isBlank() && images.isEmpty()) { onMessage("先写一句描述或选一张图"); return@AiInputDialog }
                busy = true
                val imageB64 = images.firstOrNull()?.let { ImageStore.resolve(context, it) }
                    ?.readBytes()?.let { Base64.encodeToString(it, Base64.NO_WRAP) }
                scope.launch {
                    try {
                        // In edit mode the action is "edit" and currentValues go along for
                        // comparison. The input dialog closes only on success; on failure it stays
                        // open with desc kept.
                        suggest = AiProxyClient.parseSmart(
                            scene = kind, text = desc, fields = fields,
                            imageBase64 = imageB64,
                            action = if (isEdit) "edit" else "new",
                            currentValues = currentValues,
                        )
                        showInput = false
                    } catch (e: AiProxyClient.Failure) {
                        onMessage("识别失败：${e.message}")
                    } catch (e: Exception) {
                        // A null message falls back to the unknown-error text. In every case,
                        // finally clears busy.
                        onMessage("识别失败：${e.message ?: "未知错误"}")
                    } finally { busy = false }
                }
            }, onMessage = onMessage)
    }

    // The dialog compares against current values only when editing; new entries get an empty map.
    suggest?.let { resp ->
        val current = if (isEdit) currentValues else emptyMap()
        // Remembered per store and kind, so recompositions pass the same lookup function.
        val cands = remember(store, kind) { { f: String -> AiExperience.candidates(store, kind, f) } }
        AiConfirmDialog(resp.suggestions, fieldLabels, resp.note, resp.warning, resp.questions,
            resp.ticketTiers, resp.expenses, resp.occurrences, current, isEdit = isEdit,
            candidatesFor = cands, onClose = { suggest = null },
        onAccept = { accepted ->
                val newStar = accepted.fields["starName"]?.trim().orEmpty()
                if (accepted.fields.isEmpty() && accepted.expenses.isEmpty() && accepted.occurrences.isEmpty()) {
                    // Nothing is delivered, but the dialog still closes below because pendingStar
                    // stays null.
                    onMessage("没有采纳任何内容")
                } else if (kind == "show" && newStar.isNotBlank() && !starExistsInStore(store, newStar)) {
                    // 新星名：先建星，再弹出首配面板补头像 / 备注
                    val sid = Format.uid("st")
                    // Saved at once with only id, name and timestamp, so the star remains even if
                    // the prompt is declined.
                    store.upsertStar(Star(starId = sid, name = newStar, followAt = System.currentTimeMillis()))
                    pendingStarId = sid; pendingStarName = newStar
                    starAvatarUri = ""; starNote = ""
                    // The state write is visible immediately, so the check below leaves suggest
                    // set and the confirmation dialog waits for the prompt.
                    pendingStar = accepted
                } else {
                    deliver(onApply, onMessage, isEdit, { suggest = it }, accepted)
                }
                // 待首配时由 pending 面板接管，否则关闭确认面板
                if (pendingStar == null) suggest = null
            })
    }

    // If the new star is no longer found by id, avatar and note are dropped, but delivery still
    // happens.
    pendingStar?.let { accepted ->
        NewStarPromptDialog(pendingStarName, starAvatarUri, starNote, pendingStarId,
            onAvatarChange = { starAvatarUri = it },
            onNoteChange = { starNote = it },
            onDecline = { deliver(onApply, onMessage, isEdit, { suggest = it }, accepted); pendingStar = null },
            onAccept = {
                // 落地首配：更新刚建的星
                val st = store.stars.value.find { it.starId == pendingStarId }
                if (st != null) store.upsertStar(st.copy(avatar = starAvatarUri, note = starNote))
                deliver(onApply, onMessage, isEdit, { suggest = it }, accepted)
                pendingStar = null
            })
    }
}

/**
 * Applies the accepted values and reports their total count. For example, 3 fields, 1 expense and
 * 0 occurrences report 4.
 */
private fun deliver(onApply: (Map<String, String>, List<ShowExpense>, List<AiProxyClient.SuggestOccurrence>) -> Unit, onMessage: (String) -> Unit, isEdit: Boolean, setSuggest: (AiProxyClient.ParseResponse?) -> Unit, accepted: AiAcceptResult) {
    onApply(accepted.fields, accepted.expenses, accepted.occurrences)
    val n = accepted.fields.size + accepted.expenses.size + accepted.occurrences.size
    onMessage((if (isEdit) "已更新 " else "已填入 ") + n + " 项，请核对后保存")
    // Clearing suggest closes the confirmation dialog on every delivery path.
    setSuggest(null)
}
