/*
 * Renders a full-screen form that creates or edits one merch record. Its local state is seeded
 * from the record found by editId, from initialFields, or from defaults. The user can edit fields
 * directly, copy a recent record through the quick-pick row, or let the AI assist button fill
 * fields. For new records applyAi fills name and price only when they are blank, while applyAiEdit
 * overwrites every valid field of an existing record. Validation goes through problems() but only
 * shows after the first save press sets attempted. Saving prunes draft images and then passes a
 * MerchInput to store.saveMerch, and deleting calls store.deleteMerch and ImageStore.deleteOwner
 * with the same id.
 */
package com.dorvovia.starledger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties

import com.dorvovia.starledger.data.Dict
import com.dorvovia.starledger.data.Format
import com.dorvovia.starledger.data.ImageStore
import com.dorvovia.starledger.data.LedgerStore
import com.dorvovia.starledger.data.MerchInput
import com.dorvovia.starledger.ui.theme.Brand

@Composable
fun MerchFormScreen(
    store: LedgerStore,
    modifier: Modifier = Modifier,
    editId: String?,
    presetStarId: String,
    initialFields: Map<String, String> = emptyMap(),
    onBack: () -> Unit,
    onSaved: () -> Unit
) {
    // The record is looked up again on every recomposition. Null means new-record mode, including
    // when editId is given but getMerch finds nothing, and every later mode check tests this value
    // rather than editId.
    val editing = editId?.let { store.getMerch(it) }
    val stars by store.stars.collectAsState()
    val context = LocalContext.current
    // Serves as both the record id and the image owner key. In edit mode it is the existing id;
    // otherwise it is a fresh uid created once per editId, so draft images and the saved record
    // share it across recompositions.
    val imgOwner = remember(editId) { editing?.id ?: Format.uid("m") }

    // These field states use remember without keys, so they take their seed values only on first
    // composition. Later changes to editId or to the stored record do not reseed them, unlike
    // imgOwner and images, which are keyed on editId.
    var name by remember { mutableStateOf(editing?.name ?: "") }
    var starId by remember { mutableStateOf(editing?.starId ?: presetStarId) }
    var category by remember { mutableStateOf(editing?.category ?: "album") }
    // Price is held as text so partial input survives typing. The same formatAmount(value, false)
    // form is used wherever the field is filled by code.
    var price by remember { mutableStateOf(editing?.let { Format.formatAmount(it.price, false) } ?: "") }
    // Quantity is also text; the stepper, the total and the saved value all read the derived
    // qtyInt instead.
    var qty by remember { mutableStateOf(editing?.qty?.toString() ?: "1") }
    var buyDate by remember {
        // New records default to today's date in the yyyy-MM-dd pattern that isValidDate checks.
        mutableStateOf(editing?.buyDate ?: Format.formatDate(System.currentTimeMillis(), "yyyy-MM-dd"))
    }
    var channel by remember { mutableStateOf(editing?.channel ?: Dict.MERCH_CHANNELS.first()) }
    var status by remember { mutableStateOf(editing?.status ?: "owned") }
    var note by remember { mutableStateOf(editing?.note ?: "") }
    var images by remember(editId) { mutableStateOf(editing?.images ?: emptyList<String>()) }

    // Stays false until the first save press, so blank required fields are not flagged before the
    // user tries to save.
    var attempted by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    var starMenu by remember { mutableStateOf(false) }
    var channelMenu by remember { mutableStateOf(false) }
    var categoryMenu by remember { mutableStateOf(false) }
    var statusMenu by remember { mutableStateOf(false) }
    // Holds the id of the record copied through the quick-pick row. While it is set, the star
    // field is locked and the copy notice is shown; typing a name, picking a suggestion or tapping
    // either unlock target clears it.
    var filledFromId by remember { mutableStateOf<String?>(null) }
    // Holds the message reported by the AI button, shown as a banner until tapped.
    var aiMessage by remember { mutableStateOf<String?>(null) }

    // Rebuilt from current state on every call. The save handler needs it empty, and the footer
    // shows only the first entry. For example, a blank name with price "0" yields two entries, and
    // only the name message is shown.
    fun problems(): List<String> = buildList {
        if (name.isBlank()) add("请填写周边名称")
        if (parseAmount(price) <= 0) add("单价必须大于 0")
        if (!isValidDate(buyDate)) add("购买日期格式应为 yyyy-MM-dd")
    }
    // The live star list comes first, so a renamed star shows its current name. The stored name is
    // the fallback when the star is no longer listed, and a new record with an unknown starId gets
    // an empty name.
    val starName = stars.firstOrNull { it.starId == starId }?.name
        ?: editing?.starName.orEmpty()

    val allMerch by store.merch.collectAsState()
    // Holds the five newest records by createdAt, excluding the one being edited. It is recomputed
    // only when the merch list or editId changes.
    val recentPicks = remember(allMerch, editId) {
        allMerch
            .filter { it.id != editId }
            .sortedByDescending { it.createdAt }
            .take(5)
    }
    // Collects names from all records that contain the typed text, ignoring case. A name equal to
    // the input is left out, duplicates are dropped and at most six are kept; typing "alb" could
    // offer "Album A" and "Album B".
    val nameSuggest = remember(allMerch, name) {
        if (name.isBlank()) emptyList()
        else allMerch.map { it.name }
            .filter { it.contains(name, ignoreCase = true) && it != name }
            .distinct().take(6)
    }
    // Quantity text is parsed leniently, truncated and clamped to at least 1: "2.7" gives 2, while
    // "" or "0" gives 1.
    val qtyInt = parseAmount(qty).toInt().coerceAtLeast(1)
    // Computes the footer total. Price text "12.5" with qty "3" gives 37.5, which then goes
    // through round2.
    val amount = Format.round2(parseAmount(price) * qtyInt)
    // Null before the first save attempt, so a fresh form shows no error.
    val footerError = if (attempted) problems().firstOrNull() else null

    // 新建模式回填 AI 结果：名称、单价只在为空时填入
    fun applyAi(m: Map<String, String>) {
        m["name"]?.let { if (name.isBlank()) name = it }
        // Commas are stripped before parsing, so "1,280" becomes 1280.0. Zero, negative or
        // unparseable prices are dropped.
        m["price"]?.replace(",", "")?.toDoubleOrNull()?.takeIf { it > 0 }?.let {
            if (price.isBlank()) price = Format.formatAmount(it, false)
        }
        // Category and channel are taken only when they match a key of CATEGORY_LABEL or an entry
        // of MERCH_CHANNELS, so unknown values are ignored. A valid date always overwrites the
        // current one.
        m["category"]?.let { if (it in Dict.CATEGORY_LABEL) category = it }
        m["channel"]?.let { if (it in Dict.MERCH_CHANNELS) channel = it }
        m["buyDate"]?.let { if (isValidDate(it)) buyDate = it }
    }

    // 编辑模式 AI：返回的每个有效字段都覆盖（用户是明确要改哪个）
    fun applyAiEdit(m: Map<String, String>) {
        // Blank names are ignored, so a reply without a name never clears the field.
        m["name"]?.takeIf { it.isNotBlank() }?.let { name = it }
        // Unlike applyAi, this also strips the currency sign, so "¥128" parses as 128.0.
        m["price"]?.replace(",", "")?.replace("¥", "")?.toDoubleOrNull()
            ?.takeIf { it > 0 }?.let { price = Format.formatAmount(it, false) }
        // Quantity is truncated toward zero, so "2.5" becomes "2". Values at or below 0, and text
        // that is not a number, are skipped.
        m["qty"]?.toDoubleOrNull()?.takeIf { it > 0 }?.let { qty = it.toInt().toString() }
        m["category"]?.let { if (it in Dict.CATEGORY_LABEL) category = it }
        m["channel"]?.let { if (it in Dict.MERCH_CHANNELS) channel = it }
        m["status"]?.let { if (it in Dict.STATUS_LABEL) status = it }
        m["buyDate"]?.let { if (isValidDate(it)) buyDate = it }
        // The note is taken as given, so an empty string in the reply clears it.
        m["note"]?.let { note = it }
    }

    // 预填字段变化时回填一次
    LaunchedEffect(initialFields) {
        // This always goes through applyAi, even in edit mode. Preset fields therefore fill name
        // and price only when blank and never touch qty, status or note. An empty map does
        // nothing.
        if (initialFields.isNotEmpty()) applyAi(initialFields)
    }

    Column(
        modifier = modifier.fillMaxSize()
    ) {
        // The kicker and title switch on whether a record was found. The AI button requests qty,
        // status and note, and sends the current values as context, only when editing. Its result
        // goes to applyAiEdit or applyAi according to the same test.
        PageHero(
            eyebrow = if (editing == null) "NEW MERCH" else "EDIT MERCH",
            amount = if (editing == null) "记周边" else "编辑周边",
            caption = "填好这几项，账就记下了",
            modifier = Modifier
                .padding(horizontal = 14.dp)
                .padding(top = 8.dp),
            minHeight = 112.dp,
            navigationIcon = {
                HeroGlassButton("\u2190", onBack)
            },
            actions = {
                // AI 助填：新建/编辑都可用；编辑时说"改成…"，未填字段保持不变
                AiAssistButton(
                    context,
                    "merch",
                    listOf("name", "price", "category", "channel", "buyDate")
                        + if (editing != null) listOf("qty", "status", "note") else emptyList(),
                    mapOf(
                        "name" to "周边名称", "price" to "价格（单价）",
                        "category" to "分类", "channel" to "渠道", "buyDate" to "购买日期",
                        "qty" to "数量", "status" to "持有状态", "note" to "备注"
                    ),
                    images,
                    if (editing != null)
                        "说要改什么，如：单价改成 128、状态改在路上、备注加赠品"
                    else
                        "写一句周边信息；选了图片会一并识别",
                    editing != null,
                    if (editing != null) mapOf(
                        "name" to name, "price" to price, "category" to category,
                        "channel" to channel, "buyDate" to buyDate, "qty" to qty,
                        "status" to status, "note" to note
                    ) else emptyMap(),
                    { fields, _, _ ->
                        if (editing != null) applyAiEdit(fields) else applyAi(fields)
                    },
                    { aiMessage = it }
                )
                if (editing != null) {
                    // This is the only place that sets confirmDelete, so the delete dialog can
                    // appear only for an existing record.
                    MoreMenuButton(
                        actions = listOf(
                            MoreAction("删除", danger = true) { confirmDelete = true }
                        )
                    )
                }
            }
        )

        // 中间区域可滚动，footer 固定在底部
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
        ) {
            // Tapping the banner sets aiMessage to null, which removes it from composition.
            aiMessage?.let { msg ->
                Spacer(Modifier.height(8.dp))
                Text(
                    msg,
                    color = Brand.leaf,
                    fontSize = 11.5.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(Brand.leafSoft)
                        .clickable { aiMessage = null }
                        .padding(horizontal = 12.dp, vertical = 9.dp)
                )
            }
            // The copy-a-recent-record row and its notice are composed only for new records.
            if (editing == null) {
                Spacer(Modifier.height(10.dp))
                // Each item label joins the name, formatted price and quantity. Picking one copies
                // star, name, category, price, qty, channel and status, leaves note and images
                // untouched, and resets the date to today.
                QuickPickRow(
                    title = "照抄一条",
                    hint = "同款又买了一次？点一下自动填好",
                    items = recentPicks.map { it.id to "${it.name}  ${Format.formatAmount(it.price)} × ${it.qty}" },
                    selectedId = filledFromId,
                    onPick = { id ->
                        recentPicks.firstOrNull { it.id == id }?.let { m ->
                            name = m.name
                            starId = m.starId
                            category = m.category
                            price = Format.formatAmount(m.price, false)
                            qty = m.qty.toString()
                            channel = m.channel
                            status = m.status
                            // 购买日默认改为今天（新买的一份），避免带着旧日期
                            buyDate = Format.formatDate(System.currentTimeMillis(), "yyyy-MM-dd")
                            filledFromId = m.id
                        }
                    }
                )
                // The notice stays visible for as long as filledFromId is set, even if that record
                // drops out of recentPicks.
                filledFromId?.let { srcId ->
                    // 原条目找不到时名称留空
                    val srcName = recentPicks.firstOrNull { it.id == srcId }?.name.orEmpty()
                    Text(
                        "已照抄「$srcName」，日期改为今天；数量、金额可再改。",
                        modifier = Modifier.padding(top = 8.dp),
                        color = Brand.grayText,
                        fontSize = 11.sp
                    )
                }
                Spacer(Modifier.height(12.dp))
            }

            FormSection("周边信息", index = 1) {
                FormFieldRow(label = "明星", required = true) {
                    Box(modifier = Modifier.fillMaxWidth()) {
                        // Read-only, so the star changes only through the dropdown opened by
                        // clicking the field. The custom disabled colours keep a locked field
                        // looking normal.
                        OutlinedTextField(
                            value = starName,
                            onValueChange = {},
                            readOnly = true,
                            leadingIcon = { Icon(Icons.Default.Person, null) },
                            trailingIcon = { PickerTrailing(starMenu) },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                            enabled = filledFromId == null,
                            // 照抄后明星锁定，禁用态仍按正常颜色显示
                            colors = OutlinedTextFieldDefaults.colors(
                                disabledTextColor = MaterialTheme.colorScheme.onSurface,
                                disabledBorderColor = MaterialTheme.colorScheme.outline,
                                disabledLeadingIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                disabledTrailingIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                disabledLabelColor = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        )
                        if (filledFromId != null) {
                            // 透明可点击层：点一下解除照抄锁定
                            Box(
                                modifier = Modifier
                                    .matchParentSize()
                                    .clickable { filledFromId = null }
                            )
                        } else Box(modifier = Modifier.matchParentSize().clickable { starMenu = true })
                        // Lists every star from the live list. Choosing one sets starId, which
                        // also changes the starName shown in the field.
                        DropdownMenu(expanded = starMenu, onDismissRequest = { starMenu = false }) {
                            stars.forEach {
                                DropdownMenuItem(text = { Text(it.name) }, onClick = {
                                    starId = it.starId
                                    starMenu = false
                                })
                            }
                        }
                    }
                    // A second unlock target below the field, with the same effect as the
                    // transparent overlay.
                    if (filledFromId != null) {
                        Text(
                            text = "照抄后明星不可改，轻点这里可解锁",
                            color = Brand.grayText,
                            fontSize = 11.sp,
                            modifier = Modifier
                                .padding(top = 5.dp)
                                .fillMaxWidth()
                                .clickable { filledFromId = null }
                        )
                    }
                }
                FormFieldRow(label = "周边名称", required = true) {
                    Box(modifier = Modifier.fillMaxWidth()) {
                        // Typing clears the copy lock, so an entry that has been renamed is no
                        // longer treated as a copy.
                        SoftTextField(
                            value = name,
                            onValueChange = {
                                name = it
                                if (filledFromId != null) filledFromId = null
                            },
                            placeholder = "专辑 / 卡砖 / 手办",
                            singleLine = true,
                            error = attempted && name.isBlank()
                        )
                        // The menu opens whenever there are suggestions, without taking focus
                        // from the field; an outside tap closes it until the name changes.
                        var nameSuggestClosed by remember(name) { mutableStateOf(false) }
                        if (nameSuggest.isNotEmpty() && !nameSuggestClosed) {
                            DropdownMenu(
                                expanded = true,
                                onDismissRequest = { nameSuggestClosed = true },
                                properties = PopupProperties(focusable = false)
                            ) {
                                nameSuggest.forEach { s ->
                                    DropdownMenuItem(text = { Text(s) }, onClick = {
                                        name = s
                                        filledFromId = null
                                    })
                                }
                            }
                        }
                    }
                }
                FormFieldRow(label = "分类") {
                    Box(modifier = Modifier.fillMaxWidth()) {
                        // A category key missing from CATEGORY_LABEL shows the default label
                        // instead of the raw key.
                        OutlinedTextField(
                            value = Dict.CATEGORY_LABEL[category] ?: "专辑",
                            onValueChange = {}, readOnly = true,
                            trailingIcon = { PickerTrailing(categoryMenu) },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true
                        )
                        Box(modifier = Modifier.matchParentSize().clickable { categoryMenu = true })
                        DropdownMenu(expanded = categoryMenu, onDismissRequest = { categoryMenu = false }) {
                            Dict.CATEGORY_LABEL.forEach { (k, v) ->
                                DropdownMenuItem(text = { Text(v) }, onClick = {
                                    category = k; categoryMenu = false
                                })
                            }
                        }
                    }
                }
                FormFieldRow(label = "单价", required = true) {
                    // Validation goes only through parseAmount, so input such as "¥1,280" counts as 1280
                    // and passes.
                    SoftTextField(
                        value = price, onValueChange = { price = it },
                        placeholder = "0.00", singleLine = true,
                        error = attempted && parseAmount(price) <= 0,
                        keyboardType = KeyboardType.Decimal,
                        leading = { Text("¥") }
                    )
                }
                FormFieldRow(label = "数量") {
                    // Both buttons step from the clamped qtyInt. Decrementing from 1 writes "0",
                    // which qtyInt clamps back to 1, so the shown value never drops below 1.
                    NumberStepper(value = qtyInt, onDecrement = { qty = (qtyInt - 1).toString() }, onIncrement = { qty = (qtyInt + 1).toString() })
                }
                FormFieldRow(label = "购买日期") {
                    // Free text with no picker. An invalid date marks the field only after a save
                    // attempt, and it blocks saving.
                    SoftTextField(
                        value = buyDate, onValueChange = { buyDate = it },
                        singleLine = true, error = attempted && !isValidDate(buyDate)
                    )
                }
                FormFieldRow(label = "购买渠道") {
                    Box(modifier = Modifier.fillMaxWidth()) {
                        // The field holds free text, so loaded or AI values outside MERCH_CHANNELS
                        // still display. The box drawn over it takes taps and opens the preset
                        // menu.
                        OutlinedTextField(
                            value = channel, onValueChange = { channel = it },
                            singleLine = true, trailingIcon = { PickerTrailing(channelMenu) },
                            modifier = Modifier.fillMaxWidth()
                        )
                        Box(modifier = Modifier.matchParentSize().clickable { channelMenu = true })
                        DropdownMenu(expanded = channelMenu, onDismissRequest = { channelMenu = false }) {
                            Dict.MERCH_CHANNELS.forEach {
                                DropdownMenuItem(text = { Text(it) }, onClick = {
                                    channel = it; channelMenu = false
                                })
                            }
                        }
                    }
                }
                FormFieldRow(label = "持有状态") {
                    Box(modifier = Modifier.fillMaxWidth()) {
                        // A status key missing from STATUS_LABEL shows the default label instead
                        // of the raw key.
                        OutlinedTextField(
                            value = Dict.STATUS_LABEL[status] ?: "持有",
                            onValueChange = {}, readOnly = true,
                            trailingIcon = { PickerTrailing(statusMenu) },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true
                        )
                        Box(modifier = Modifier.matchParentSize().clickable { statusMenu = true })
                        DropdownMenu(expanded = statusMenu, onDismissRequest = { statusMenu = false }) {
                            Dict.STATUS_LABEL.forEach { (k, v) ->
                                DropdownMenuItem(text = { Text(v) }, onClick = {
                                    status = k; statusMenu = false
                                })
                            }
                        }
                    }
                }
            }

            FormSection("备注", index = 2) {
                SoftTextField(
                    value = note, onValueChange = { note = it }, placeholder = "版本、批次、赠品等",
                    singleLine = false, minLines = 2
                )
            }

            // Images are stored under imgOwner, so the save step can prune them and the delete
            // step can remove them along with the record.
            FormSection("图片", hint = "长按拖动排序", index = 3) {
                ImagePickerSection(
                    images = images,
                    ownerId = imgOwner,
                    onChange = { images = it }
                )
            }

            Spacer(Modifier.height(16.dp))
        }

        // The footer shows the computed total and the first validation error, if there is one.
        FormFooter(
            "合计",
            amount,
            onBack,
            {
                // Set before validating, so field highlights and footerError appear even when the
                // save is rejected.
                attempted = true
                if (problems().isEmpty()) {
                    val p = parseAmount(price)
                    // 清理本次未保存的草稿图片，仅保留最终保存的
                    ImageStore.pruneOwner(context, imgOwner, images)
                    // The id is imgOwner, so a new record is saved under the same uid its images
                    // were stored with. A blank starId is sent as null, and qty is sent as a
                    // Double built from the clamped qtyInt.
                    store.saveMerch(
                        MerchInput(
                            id = imgOwner, starId = starId.ifBlank { null }, starName = starName,
                            name = name,
                            category = category, price = p, qty = qtyInt.toDouble(),
                            buyDate = buyDate, channel = channel,
                            status = status, note = note, images = images
                        )
                    )
                    // Called only after saveMerch; while problems remain, the form stays open with
                    // its errors shown.
                    onSaved()
                }
            },
            if (editing == null) "确认记账" else "保存修改",
            footerError
        )

        // The dialog can appear only in edit mode, where imgOwner equals the existing record id.
        if (confirmDelete) {
            AppDialog(
                "删除？",
                "删除后不可恢复",
                { confirmDelete = false },
                { Icon(Icons.Default.Delete, contentDescription = null) }
            ) {
                DialogActionText(text = "取消") { confirmDelete = false }
                Spacer(Modifier.weight(1f))
                // The record is deleted first and then its images under the same owner. The dialog
                // then closes, and onSaved is reused as the exit callback.
                DialogActionPrimary(
                    text = "删除",
                    color = Brand.dangerRed,
                    onClick = {
                        store.deleteMerch(imgOwner)
                        ImageStore.deleteOwner(context, imgOwner)
                        confirmDelete = false
                        onSaved()
                    }
                )
            }
        }
    }
}

/**
 * Wraps one form group in a card: a soft shadow, a rounded 22dp clip and the card background.
 * Inside come the section label with its optional hint, a 12dp gap and the caller's content.
 */
@Composable
fun FormSection(
    title: String,
    hint: String? = null,
    // 分组序号，当前未参与布局
    index: Int? = null,
    content: @Composable () -> Unit
) {
    // The shadow comes before the clip so it draws outside the rounded shape; reversing the two
    // would cut the shadow off.
    Column(
        modifier = Modifier
            .padding(vertical = 8.dp)
            .fillMaxWidth()
            .shadow(
                elevation = 14.dp,
                shape = RoundedCornerShape(22.dp),
                ambientColor = Color(0x14101828),
                spotColor = Color(0x26101828)
            )
            .clip(RoundedCornerShape(22.dp))
            .background(Brand.card)
            .padding(16.dp)
    ) {
        SectionLabel(title, hint)
        Spacer(Modifier.height(12.dp))
        content()
    }
}

/**
 * Shows an orange tint and semibold darker text when selected, and surfaceVariant colours
 * otherwise. The whole padded box is the click target.
 */
@Composable
fun SelectableChip(text: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) Brand.orange.copy(alpha = 0.16f) else MaterialTheme.colorScheme.surfaceVariant)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp)
    ) {
        Text(
            text, fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            color = if (selected) Brand.orangeDeep else MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

// 宽松解析金额：去 ¥ / 千分位 / 首尾空格，失败 0
fun parseAmount(s: String): Double = s.trim().replace("¥", "").replace(",", "").replace("，", "")
    .trim().toDoubleOrNull() ?: 0.0
