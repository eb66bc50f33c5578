/*
 * The dialogs of AI fill-in: the description input, the confirmation of what the model suggests
 * (tick, edit, answer its questions, pick a price tier, keep expenses and extra dates), the prompt
 * that completes a star the AI just created, and voice input, either through the phone's own
 * recognizer or recorded and sent to the gateway's speech model.
 */
package com.dorvovia.starledger.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.media.MediaRecorder
import android.os.Build
import android.speech.RecognizerIntent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvovia.starledger.data.AiExperience
import com.dorvovia.starledger.data.AiProxyClient
import com.dorvovia.starledger.data.Dict
import com.dorvovia.starledger.data.LedgerStore
import com.dorvovia.starledger.data.ShowExpense
import com.dorvovia.starledger.ui.theme.Brand
import java.io.File
import kotlinx.coroutines.launch

/** 库里是否已有这个明星：与表单认领明星的宽松匹配一致。 */
internal fun starExistsInStore(store: LedgerStore, name: String): Boolean = store.stars.value.any {
    // The match ignores case only for the equality test; containment works either way, so a stored
    // "周杰伦" matches "杰伦". A blank name matches any star, because every string contains the empty
    // string, and an empty store always gives false.
    it.name.equals(name, ignoreCase = true) || it.name.contains(name) || name.contains(it.name)
}

/**
 * Holds no state of its own: the text lives in the caller through desc and onDescChange, and busy
 * is controlled by the caller.
 */
@Composable
internal fun AiInputDialog(
    context: Context,
    inputHint: String,
    desc: String,
    busy: Boolean,
    onDescChange: (String) -> Unit,
    onClose: () -> Unit,
    onRecognize: () -> Unit,
    onMessage: (String) -> Unit,
) {
    AppDialog(
        title = "AI 智能识别",
        subtitle = "识别结果先给你确认，不会直接写入",
        onDismiss = onClose,
        content = {
            SoftTextField(desc, onDescChange, inputHint, singleLine = false, minLines = 3)
            VoiceInputButton(context, !busy, onResult = { onDescChange(if (desc.isBlank()) it else "$desc $it") }, onMessage)
        },
        actions = {
            DialogActionText("取消") { onClose() }
            Spacer(Modifier.weight(1f))
            DialogActionPrimary(if (busy) "识别中…" else "识别", enabled = !busy, onClick = onRecognize)
        },
    )
}

/**
 * Every suggestion starts ticked and editable; answering a question or picking a tier fills that
 * field. In edit mode the current value is shown beside each suggestion.
 */
@Composable
internal fun AiConfirmDialog(
    suggestions: Map<String, String>,
    labels: Map<String, String>,
    note: String,
    warning: String?,
    questions: List<AiProxyClient.AiQuestion>,
    ticketTiers: List<String>,
    expenses: List<AiProxyClient.SuggestExpense>,
    occurrences: List<AiProxyClient.SuggestOccurrence>,
    current: Map<String, String> = emptyMap(),
    isEdit: Boolean = false,
    candidatesFor: (String) -> List<AiExperience.Candidate>,
    onClose: () -> Unit,
    onAccept: (AiAcceptResult) -> Unit,
) {
    // Keyed on the suggestions instance, so a new result resets the edits and ticks, while
    // recompositions keep them.
    val values = remember(suggestions) { mutableStateMapOf<String, String>().apply { putAll(suggestions) } }
    val ticked = remember(suggestions) { mutableStateMapOf<String, Boolean>().apply { suggestions.keys.forEach { put(it, true) } } }
    // Holds indices of the expenses to keep; all of them start kept, and a new expenses list
    // resets them.
    val keptExpenses = remember(expenses) { mutableStateListOf(*expenses.indices.toList().toTypedArray()) }
    val keptOccurrences = remember(occurrences) { mutableStateListOf(*occurrences.indices.toList().toTypedArray()) }
    // Any fill re-ticks the field, so typing in a row or picking a chip turns on a row the user
    // had unticked.
    fun set(field: String, v: String) { values[field] = v; ticked[field] = true }

    AppDialog(
        title = if (isEdit) "确认修改" else "确认识别结果",
        subtitle = note.ifBlank { null },
        onDismiss = onClose,
        content = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (warning != null) Text("⚠ $warning", color = Brand.warnAmber, fontSize = 12.sp)
                // Tiers alone do not count here, so a reply with only ticket tiers still shows the
                // empty message above the tier chips.
                if (suggestions.isEmpty() && questions.isEmpty() && expenses.isEmpty() && occurrences.isEmpty()) {
                    Text("没有识别到可填的字段", color = Brand.grayText, fontSize = 13.sp)
                }
                (labels.keys.filter { it in values } + values.keys.filter { it !in labels }).forEach { field ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Unticking keeps the edited value; it only leaves the field out of the
                        // accepted result.
                        Checkbox(ticked[field] == true, { ticked[field] = it })
                        Column(Modifier.weight(1f)) {
                            Text(labels[field] ?: field, color = Brand.grayText, fontSize = 12.sp)
                            SoftTextField(values[field].orEmpty(), { set(field, it) })
                            // The original value is shown only in edit mode, and only when it is
                            // non-blank.
                            current[field]?.takeIf { isEdit && it.isNotBlank() }?.let { Text("原：$it", color = Brand.grayText, fontSize = 11.sp) }
                        }
                    }
                    // Candidates equal to the current value are hidden, so the chips only offer
                    // alternatives; candidatesFor runs again on every recomposition.
                    val cands = candidatesFor(field).filter { it.value != values[field] }
                    if (cands.isNotEmpty()) ChipRow(cands.map { it.label }) { i -> set(field, cands[i].value) }
                }
                questions.forEach { q ->
                    Text(q.ask, color = Brand.inkText, fontSize = 13.sp)
                    // Picking a candidate fills q.field even when the model did not suggest that
                    // field; the key then appears in values and gets its own ticked row.
                    ChipRow(q.candidates, selected = values[q.field]) { i -> set(q.field, q.candidates[i]) }
                }
                if (ticketTiers.isNotEmpty()) {
                    Text("票档（点选填入票价）", color = Brand.grayText, fontSize = 12.sp)
                    // Picking a tier takes the last number in its text: "看台 ¥680" fills ticketCost
                    // with "680", and a tier without digits changes nothing.
                    ChipRow(ticketTiers) { i ->
                        Regex("""\d+(\.\d+)?""").findAll(ticketTiers[i]).lastOrNull()?.let { set("ticketCost", it.value) }
                    }
                }
                if (expenses.isNotEmpty()) Text("其他支出", color = Brand.grayText, fontSize = 12.sp)
                // Unknown types give a null label, and blank amounts give none; TickRow drops
                // both.
                expenses.forEachIndexed { i, e ->
                    TickRow(i in keptExpenses, { if (it) keptExpenses.add(i) else keptExpenses.remove(i) },
                        listOf(Dict.EXPENSE_TYPE_MAP[e.type]?.label, e.amount.ifBlank { null }?.let { "¥$it" },
                            listOf(e.fromCity, e.toCity).filter { it.isNotBlank() }.joinToString("→"), e.city, e.date, e.note))
                }
                if (occurrences.size > 1) Text("识别到 ${occurrences.size} 场，每场各记一条", color = Brand.grayText, fontSize = 12.sp)
                // The per-date list appears only with several dates; a single date is always
                // accepted, with no tick box.
                if (occurrences.size > 1) occurrences.forEachIndexed { i, o ->
                    TickRow(i in keptOccurrences, { if (it) keptOccurrences.add(i) else keptOccurrences.remove(i) },
                        listOf(o.date, "¥${o.ticketCost}", o.city, o.venue, o.seat))
                }
            }
        },
        actions = {
            DialogActionText("取消") { onClose() }
            Spacer(Modifier.weight(1f))
            DialogActionPrimary("采纳") {
                // Only ticked, non-blank values go out, trimmed: {name:" A ", price:""} with both
                // ticked becomes {name:"A"}.
                onAccept(AiAcceptResult(
                    fields = values.filter { (k, v) -> ticked[k] == true && v.isNotBlank() }.mapValues { it.value.trim() },
                    expenses = expenses.filterIndexed { i, _ -> i in keptExpenses }.map { it.toShowExpense() },
                    occurrences = occurrences.filterIndexed { i, _ -> occurrences.size == 1 || i in keptOccurrences },
                ))
            }
        },
    )
}

/**
 * An unknown type falls back to the "other" entry, an unparsable amount becomes 0.0, and only a
 * hotel maps date and dateEnd to checkIn and checkOut.
 */
private fun AiProxyClient.SuggestExpense.toShowExpense(): ShowExpense {
    val t = Dict.EXPENSE_TYPE_MAP[type] ?: Dict.EXPENSE_TYPE_MAP.getValue("other")
    return ShowExpense(
        type = t.key, label = t.label, bucket = t.bucket, amount = amount.toDoubleOrNull() ?: 0.0, date = date,
        fromCity = fromCity, toCity = toCity, city = city, showCity = showCity, note = note,
        checkIn = if (t.key == "hotel") date else "", checkOut = if (t.key == "hotel") dateEnd else "",
    )
}

@Composable
private fun ChipRow(items: List<String>, selected: String? = null, onPick: (Int) -> Unit) {
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Selection compares labels, so two equal labels both show as selected; onPick gets the
        // index, not the label.
        items.forEachIndexed { i, s -> SelectableChip(s, s == selected) { onPick(i) } }
    }
}

@Composable
private fun TickRow(checked: Boolean, onChecked: (Boolean) -> Unit, parts: List<String?>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, onChecked)
        // Null and blank parts are dropped before joining: ["A", null, "B", ""] gives "A · B".
        Text(parts.filterNot { it.isNullOrBlank() }.joinToString(" · "), color = Brand.inkText, fontSize = 13.sp)
    }
}

/** AI 新建的明星：补头像和备注，或跳过。 */
@Composable
internal fun NewStarPromptDialog(
    name: String,
    avatar: String,
    note: String,
    starId: String,
    onAvatarChange: (String) -> Unit,
    onNoteChange: (String) -> Unit,
    onDecline: () -> Unit,
    onAccept: () -> Unit,
) {
    // Dismissing the dialog counts the same as "跳过".
    AppDialog(
        title = "新明星：$name",
        subtitle = "已加入明星列表，顺手补个头像和备注吧",
        onDismiss = onDecline,
        content = {
            AvatarPickerSection(avatar, starId, onChange = onAvatarChange)
            SoftTextField(note, onNoteChange, "备注（可不填）")
        },
        actions = {
            DialogActionText("跳过") { onDecline() }
            Spacer(Modifier.weight(1f))
            DialogActionPrimary("保存", onClick = onAccept)
        },
    )
}

/** 语音按钮：点开语音录入，识别出的文字交给 onResult。 */
@Composable
internal fun VoiceInputButton(context: Context, enabled: Boolean, onResult: (String) -> Unit, onMessage: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    DialogActionText("🎤 语音输入", if (enabled) Brand.leaf else Brand.grayText) { if (enabled) open = true }
    // A result closes the dialog before the text is passed on; a message alone leaves it open.
    if (open) VoiceInputDialog(context, { open = false; onResult(it) }, onMessage, { open = false })
}

/**
 * With no gateway speech model set, the phone's own recognizer runs (no key needed); otherwise
 * the voice is recorded and sent to the gateway to be transcribed.
 */
@Composable
internal fun VoiceInputDialog(context: Context, onResult: (String) -> Unit, onMessage: (String) -> Unit, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Read on every recomposition, so the mode follows the current settings.
    val local = SettingsController.useLocalVoice()
    // A fixed cache file; each recording overwrites the previous one.
    val audio = remember { File(context.cacheDir, "voice.m4a") }
    // Non-null means a recording is in progress; this switches the button between start and stop.
    var recorder by remember { mutableStateOf<MediaRecorder?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Releases a recorder still running when the dialog leaves composition, e.g. when it is
    // cancelled mid-recording.
    DisposableEffect(Unit) { onDispose { recorder?.release() } }
    val system = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val text = r.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        // Only the first result is used; a cancelled recognizer returns no data and gets the same
        // retry message.
        if (text.isNullOrBlank()) onMessage("没有听清，再说一次") else onResult(text)
    }
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (!ok) { onMessage("需要麦克风权限才能录音"); return@rememberLauncherForActivityResult }
        // Recording starts only after the permission is granted; API 31 and above use the
        // constructor that takes a context.
        recorder = (if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()).apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setOutputFile(audio.path)
            prepare()
            start()
        }
    }
    fun stopAndTranscribe(rec: MediaRecorder) {
        // MediaRecorder.stop throws when nothing valid was recorded, e.g. on an immediate stop;
        // the failure is ignored and the file is still sent.
        runCatching { rec.stop() }
        // The recorder is cleared before the upload, so the button shows busy rather than stop,
        // and busy blocks a second tap.
        rec.release(); recorder = null; busy = true
        scope.launch {
            try { onResult(AiProxyClient.transcribe(audio)) }
            catch (e: Exception) { onMessage("语音识别失败：${e.message ?: "未知错误"}") }
            finally { busy = false }
        }
    }
    AppDialog(
        title = "语音录入",
        subtitle = if (local) "用手机自带的语音识别，不消耗 Key" else "录一段话，由 ${SettingsController.asrModel} 转成文字",
        onDismiss = onDismiss,
        actions = {
            DialogActionText("取消") { onDismiss() }
            Spacer(Modifier.weight(1f))
            val rec = recorder
            DialogActionPrimary(
                when { busy -> "识别中…"; rec != null -> "停止并识别"; else -> "开始说话" },
                if (rec != null) Brand.dangerRed else Brand.leaf, enabled = !busy,
            ) {
                // Checked in order: stop a running recording first; otherwise the gateway mode
                // asks for the mic and then records, and the local mode opens the system
                // recognizer.
                when {
                    rec != null -> stopAndTranscribe(rec)
                    !local -> micPermission.launch(Manifest.permission.RECORD_AUDIO)
                    else -> try {
                        system.launch(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN"))
                    } catch (e: ActivityNotFoundException) {
                        // Thrown when no app handles the recognize intent; the message points to
                        // choosing a gateway speech model.
                        onMessage("本机没有语音识别服务，可在「我的」选一个语音模型")
                    }
                }
            }
        },
    )
}
