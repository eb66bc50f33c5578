/*
 * Renders the profile tab: the user's hero, links to the star list and the theme picker, the
 * privacy switches, the AI connection settings with their test, and backup export and import.
 * Every setting is read from and written through SettingsController; backup goes through
 * BackupManager, whose result lines show under the backup card. SaveToast, the short message the
 * app shows after a save, also lives here.
 */
package com.dorvovia.starledger.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvovia.starledger.data.BackupManager
import com.dorvovia.starledger.data.LedgerStore
import com.dorvovia.starledger.ui.theme.Brand
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Keeps all of the screen's state in remembered holders. The URL and key fields are read from
 * SettingsController only once, at first composition. They are written back only by the save
 * button or by picking a language model, so edits that are never saved are lost when the screen
 * leaves composition.
 */
@Composable
fun ProfileScreen(
    store: LedgerStore,
    backup: BackupManager,
    modifier: Modifier = Modifier,
    onOpenStarList: () -> Unit,
    onOpenTheme: () -> Unit,
) {
    // The context is needed for every SettingsController write and for the content resolver that
    // reads the chosen backup file.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // collectAsState makes the hero caption and the star link recompose whenever the store emits a
    // new user or star list.
    val user by store.user.collectAsState()
    val stars by store.stars.collectAsState()
    val baseUrl = remember { mutableStateOf(SettingsController.aiBaseUrl) }
    val apiKey = remember { mutableStateOf(SettingsController.apiKey) }
    val showKey = remember { mutableStateOf(false) }
    // Null means no model dialog is open; a non-null kind opens the dialog and decides which model
    // list it shows and which setting it writes.
    val picker = remember { mutableStateOf<ModelPickerKind?>(null) }
    val cityPicker = remember { mutableStateOf(false) }
    // This text is shared by the save button and the connection test, and it is passed to
    // runAiConnectionTest. A blank value hides the line under the AI card.
    val aiTestResult = remember { mutableStateOf("") }
    // This flag stops a second test from starting while one is running. It is set before the
    // launch and is handed to runAiConnectionTest along with the result text.
    val aiTesting = remember { mutableStateOf(false) }
    // This holds the outcome of the last export or import for the line under the backup card; it
    // stays hidden while blank.
    val backupResult = remember { mutableStateOf("") }
    // This holds a prepared import that passed its checks and now waits for the user to choose
    // merge or replace. While it is non-null, the confirmation dialog is shown.
    val pendingImport = remember { mutableStateOf<BackupManager.PreparedImport?>(null) }

    // A null URI means the user left the system save picker, so nothing happens. Otherwise the zip
    // is written on the IO dispatcher and the boolean result becomes one of two messages.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri: Uri? ->
        if (uri != null) scope.launch {
            val ok = withContext(Dispatchers.IO) { backup.exportZip(uri) }
            backupResult.value = if (ok) "已导出备份" else "导出失败"
        }
    }
    // The whole file is read into memory on the IO dispatcher. If openInputStream yields null,
    // prepareImport receives null instead of bytes. Nothing is applied here; a good result is only
    // stored for the dialog.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) scope.launch {
            val prepared = withContext(Dispatchers.IO) {
                backup.prepareImport(ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() })
            }
            // On failure the prepared error is shown, with a fixed fallback text when the error is
            // null; no dialog opens.
            if (prepared.result.ok) pendingImport.value = prepared
            else backupResult.value = "导入失败：${prepared.result.error ?: "无法读取"}"
        }
    }

    // The page scrolls as a single column, and the extra bottom padding keeps the last card from
    // ending at the screen edge.
    Column(
        modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(start = 14.dp, end = 14.dp, bottom = 104.dp),
    ) {
        // The caption joins the live star count with the current theme name, for example "3 位明星 ·
        // 主题 X".
        PageHero(
            eyebrow = "我的",
            amount = user.nickname,
            caption = "${stars.size} 位明星 · 主题 ${Brand.current.name}",
            modifier = Modifier.padding(top = 8.dp),
        )
        Spacer(Modifier.height(12.dp))
        SoftCard(Modifier.fillMaxWidth()) {
            ProfileLink("我的明星", "${stars.size} 位", onOpenStarList)
            ProfileLink("主题配色", Brand.current.name, onOpenTheme)
        }
        Spacer(Modifier.height(12.dp))
        SoftCard(Modifier.fillMaxWidth()) {
            CardHead("隐私与联网", extra = null)
            // Arguments follow settingSwitchRowContent's order: title, description, disabled note,
            // checked, enabled, change callback, then the two flags. Only the web-search switch
            // depends on networking being allowed; the other two are always enabled.
            SettingSwitchRow("允许联网", "关闭时 AI 功能都不会发出请求", "", SettingsController.networkEnabled, true,
                { SettingsController.setNetworkEnabled(ctx, it) }, 0, 0)(currentComposer, 0)
            SettingSwitchRow("AI 联网搜索", "识别演出时查询公开信息", "需先允许联网", SettingsController.webSearchEnabled,
                SettingsController.networkEnabled, { SettingsController.setWebSearchEnabled(ctx, it) }, 0, 0)(currentComposer, 0)
            SettingSwitchRow("启动页隐私", "启动页不显示金额", "", SettingsController.splashPrivacy, true,
                { SettingsController.setSplashPrivacy(ctx, it) }, 0, 0)(currentComposer, 0)
        }
        Spacer(Modifier.height(12.dp))
        SoftCard(Modifier.fillMaxWidth()) {
            // The status reflects the stored configuration, not the unsaved text in the fields
            // below.
            CardHead("AI 连接", extra = if (SettingsController.aiConfigured) "已配置" else "未配置")
            FormFieldRow("接口地址") { SoftTextField(baseUrl.value, { baseUrl.value = it }, "https://…") }
            // The key stays masked unless showKey is true; the trailing toggle receives the same
            // state so that it can flip it.
            FormFieldRow("API Key") {
                OutlinedTextField(
                    value = apiKey.value,
                    onValueChange = { apiKey.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    visualTransformation = if (showKey.value) VisualTransformation.None else PasswordVisualTransformation(),
                    trailingIcon = apiKeyVisibilityToggle(showKey),
                    shape = RoundedCornerShape(14.dp),
                )
            }
            // The model is not held in local state; picking one saves it at once through the
            // dialog below.
            FormFieldRow("语言模型") { FieldValue(SettingsController.aiModel, { picker.value = ModelPickerKind.LANGUAGE }, "选择模型") }
            FormFieldRow("语音识别") {
                FieldValue(
                    SettingsController.asrModel.ifBlank { "本机识别" },
                    { picker.value = ModelPickerKind.VOICE },
                    "本机识别",
                )
            }
            FormFieldRow("常住城市") { FieldValue(SettingsController.homeCity, { cityPicker.value = true }, "用于估算往返路费") }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Saves the typed URL and key together with the model already stored, then
                // replaces any earlier test message with the saved notice.
                DialogActionPrimary("保存") {
                    SettingsController.setAiConfig(ctx, baseUrl.value, SettingsController.aiModel, apiKey.value)
                    aiTestResult.value = "已保存"
                }
                DialogActionText(if (aiTesting.value) "测试中…" else "测试连接") {
                    // Taps during a running test are ignored; the flag is raised before the
                    // coroutine starts, so even a quick double tap launches only one test.
                    if (!aiTesting.value) {
                        aiTesting.value = true
                        // The test runs in the screen's scope, so it is cancelled if the screen
                        // leaves composition.
                        scope.launch { runAiConnectionTest(aiTestResult, aiTesting) }
                    }
                }
            }
            if (aiTestResult.value.isNotBlank()) Text(aiTestResult.value, color = Brand.grayText, fontSize = 11.sp, lineHeight = 16.sp)
        }
        Spacer(Modifier.height(12.dp))
        SoftCard(Modifier.fillMaxWidth()) {
            CardHead("备份", extra = "账本与图片打包为 zip")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // exportFileName supplies the default name in the system save dialog.
                DialogActionPrimary("导出备份") { exportLauncher.launch(backup.exportFileName()) }
                // The wildcard type lets the user pick backups whose reported MIME type is neither
                // zip nor JSON.
                DialogActionText("从备份恢复") { importLauncher.launch(arrayOf("application/zip", "application/json", "*/*")) }
            }
            if (backupResult.value.isNotBlank()) Text(backupResult.value, color = Brand.grayText, fontSize = 11.sp, lineHeight = 16.sp)
        }
    }

    // Choosing a language model also saves the URL and key currently typed, so unsaved edits to
    // those fields are stored along with it. Both selecting and dismissing close the dialog.
    picker.value?.let { kind ->
        ModelPickerDialog(
            kind = kind,
            current = if (kind == ModelPickerKind.VOICE) SettingsController.asrModel else SettingsController.aiModel,
            onSelect = {
                if (kind == ModelPickerKind.VOICE) SettingsController.setAsrModel(ctx, it)
                else SettingsController.setAiConfig(ctx, baseUrl.value, it, apiKey.value)
                picker.value = null
            },
            onDismiss = { picker.value = null },
        )
    }
    // Clearing stores an empty string as the home city.
    if (cityPicker.value) {
        CityPickerDialog(
            onSelect = { SettingsController.setHomeCity(ctx, it); cityPicker.value = false },
            onDismiss = { cityPicker.value = false },
            clearLabel = "清除",
            onClear = { SettingsController.setHomeCity(ctx, ""); cityPicker.value = false },
        )
    }
    // Dismissing this dialog or cancelling drops the prepared import without applying anything.
    // Each warning from the checks is listed in amber under the summary.
    pendingImport.value?.let { prepared ->
        AppDialog(
            title = "从备份恢复",
            subtitle = backup.summary(prepared.result),
            onDismiss = { pendingImport.value = null },
            content = { prepared.result.warnings.forEach { Text(it, color = Brand.warnAmber, fontSize = 11.sp) } },
        ) {
            DialogActionText("取消") { pendingImport.value = null }
            Spacer(Modifier.weight(1f))
            // Both choices apply the same prepared import, off the main thread, and report alike.
            val apply = { replace: Boolean ->
                pendingImport.value = null
                scope.launch {
                    // pendingImport has already been cleared, so the dialog closes before the work
                    // starts; prepared is captured by the lambda and stays usable.
                    val r = withContext(Dispatchers.IO) { backup.applyImport(prepared, replace) }
                    backupResult.value = if (r.ok) backup.summary(r) else "导入失败：${r.error}"
                }
            }
            // Merge passes false for replace, and replace-all passes true; everything else about
            // the two paths is identical.
            DialogActionText("合并") { apply(false) }
            DialogActionPrimary("替换全部", Brand.dangerRed) { apply(true) }
        }
    }
}

/** One tappable line of the profile card: a label and its current value. */
@Composable
private fun ProfileLink(label: String, value: String, onClick: () -> Unit) {
    // The clip comes before clickable so the ripple follows the rounded corners. The padding comes
    // after it, so the padded area is part of the tap target.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight makes the label take the free width, which pushes the value and its arrow to
        // the end of the row.
        Text(label, Modifier.weight(1f), Brand.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Text("$value  ›", color = Brand.grayText, fontSize = 12.sp)
    }
}

/**
 * The body of SettingSwitchRow: a settings switch with its title, description and a note
 * shown while the switch is disabled. changed and default are the restart flags the wrapper
 * carries; the composable lambda takes the composer it is given.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun settingSwitchRowContent(
    title: String,
    desc: String,
    disabledNote: String,
    checked: Boolean,
    enabled: Boolean,
    onChange: (Boolean) -> Unit,
    changed: Int,
    default: Int,
    composer: Composer,
    flags: Int,
) {
    val row: @Composable () -> Unit = {
        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // When disabled, the title is greyed out so the row reads as unavailable.
                Text(title, color = if (enabled) Brand.ink else Brand.grayText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // The disabled note replaces the description only while the row is disabled and
                // the note is non-blank. An empty note keeps the description even when disabled.
                Text(if (!enabled && disabledNote.isNotBlank()) disabledNote else desc, color = Brand.grayText, fontSize = 11.sp)
            }
            // A disabled Switch takes no input, so onChange fires only while the row is enabled.
            Switch(checked = checked, onCheckedChange = onChange, enabled = enabled)
        }
    }
    (row as (Composer, Int) -> Unit)(composer, flags)
}

/** A short message above the tab bar; it clears itself through onDismiss after two seconds. */
@Composable
fun SaveToast(message: String?, onDismiss: () -> Unit, modifier: Modifier = Modifier) {
    // A null message renders nothing and starts no timer.
    if (message == null) return
    // The effect is keyed on the message. A different message cancels the running timer and starts
    // a new two-second wait, and leaving composition cancels it without calling onDismiss.
    LaunchedEffect(message) {
        delay(2000)
        onDismiss()
    }
    Box(
        modifier
            .clip(RoundedCornerShape(18.dp))
            .background(Brand.solid)
            .padding(horizontal = 18.dp, vertical = 10.dp),
    ) {
        Text(message, color = Brand.onSolid, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}
