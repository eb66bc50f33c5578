/*
 * Renders a full-screen form that creates or edits one show, and holds the helpers it runs on. The
 * form's state lives in Compose State holders created in ShowFormScreen and passed to the helpers
 * below; it is seeded from the show found by editId, from the prefilled AI values, or from
 * defaults. Saving goes through saveShowClick, which splits several pending occurrences into one
 * show each, and deleting calls store.deleteShow and ImageStore.deleteOwner with the same id.
 *
 * Helpers for a show-entry form whose state lives in Compose State holders that the caller creates
 * and passes in. Each getter or setter reads or writes the value of one holder, so writes reach
 * any composable that reads that holder. The logic below works on the same holders. It sums
 * expenses per bucket, builds the list of validation messages, replaces one expense in the list,
 * opens the expense editor, and fills the form from an earlier show. The problems function takes
 * the expense total as a ready-made number from its caller instead of computing it.
 */
package com.dorvovia.starledger.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvovia.starledger.data.AiProxyClient
import com.dorvovia.starledger.data.Dict
import com.dorvovia.starledger.data.Format
import com.dorvovia.starledger.data.ImageStore
import com.dorvovia.starledger.data.LedgerStore
import com.dorvovia.starledger.data.Show
import com.dorvovia.starledger.data.ShowExpense
import com.dorvovia.starledger.data.ShowInput
import com.dorvovia.starledger.data.Star
import com.dorvovia.starledger.ui.theme.Brand

@Composable
fun ShowFormScreen(
    store: LedgerStore,
    modifier: Modifier = Modifier,
    editId: String?,
    presetStarId: String,
    initialFields: Map<String, String> = emptyMap(),
    initialExpenses: List<ShowExpense> = emptyList(),
    initialOccurrences: List<AiProxyClient.SuggestOccurrence> = emptyList(),
    onBack: () -> Unit,
    onSaved: () -> Unit
) {
    // Null means new-show mode, including when editId is given but getShow finds nothing.
    val editing = editId?.let { store.getShow(it) }
    val stars = store.stars.collectAsState()
    val allShows = store.shows.collectAsState()
    val context = LocalContext.current
    // Serves as both the show id and the image owner key, as in MerchFormScreen.
    val imgOwner = remember(editId) { editing?.id ?: Format.uid("s") }

    // 表单状态：每个字段一个 State holder，交给下方的读写 helper
    val title = remember { mutableStateOf(editing?.title ?: "") }
    val starId = remember { mutableStateOf(editing?.starId ?: presetStarId) }
    val city = remember { mutableStateOf(editing?.city ?: "") }
    val venue = remember { mutableStateOf(editing?.venue ?: "") }
    val date = remember {
        mutableStateOf(editing?.date ?: Format.formatDate(System.currentTimeMillis(), "yyyy-MM-dd"))
    }
    val seat = remember { mutableStateOf(editing?.seat ?: "") }
    val dateManuallySet = remember { mutableStateOf(false) }
    val aiStarName = remember { mutableStateOf("") }
    val ticketCost = remember { mutableStateOf(editing?.let { money(it.ticketCost) } ?: "") }
    val note = remember { mutableStateOf(editing?.note ?: "") }
    val images = remember(editId) { mutableStateOf(editing?.images ?: emptyList()) }
    // 旧数据只有分类合计时，转成明细再编辑
    val expenses = remember { mutableStateOf(editing?.let { legacyExpenses(it) } ?: emptyList()) }
    val attempted = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    val starMenu = remember { mutableStateOf(false) }
    val filledFromId = remember { mutableStateOf<String?>(null) }
    val aiMessage = remember { mutableStateOf("") }
    val pendingOccurrences = remember { mutableStateOf<List<AiProxyClient.SuggestOccurrence>>(emptyList()) }
    val editor = remember { mutableStateOf<EditorTarget?>(null) }
    val subTotalOpen = remember { mutableStateOf(false) }

    // Live star name first; an unmatched AI name, then the stored name, are the fallbacks.
    val starName = getStars(stars).firstOrNull { it.starId == getStarId(starId) }?.name
        ?: getAiStarName(aiStarName).ifBlank { editing?.starName.orEmpty() }
    // 各分类合计由明细汇总；总额 = 票价 + 四类支出
    val travelEff = bucketSum(expenses, "travelCost")
    val hotelEff = bucketSum(expenses, "hotelCost")
    val mealEff = bucketSum(expenses, "mealCost")
    val otherEff = bucketSum(expenses, "otherCost")
    val sum = Format.round2(parseAmount(getTicketCost(ticketCost)) + travelEff + hotelEff + mealEff + otherEff)
    // Null before the first save attempt, so a fresh form shows no error.
    val footerError = if (isAttempted(attempted)) problems(sum, title, date, expenses).firstOrNull() else null
    val expenseIssues = if (isAttempted(attempted)) validateExpenses(getExpenses(expenses), strict = true) else emptyMap()

    // The five newest shows, excluding the one being edited, for the quick-pick row.
    val recentPicks = remember(getAllShows(allShows), editId) {
        getAllShows(allShows)
            .filter { it.id != editId }
            .sortedByDescending { it.createdAt }
            .take(5)
    }

    // AI 结果：编辑时覆盖，新建时只填空白字段
    val onAiApply: (Map<String, String>, List<ShowExpense>, List<AiProxyClient.SuggestOccurrence>) -> Unit =
        { m, aiExpenses, aiOccurrences ->
            if (editing != null) {
                applyAiEdit(store, starId, aiStarName, title, city, venue, date, dateManuallySet, seat, ticketCost, note, expenses, m, aiExpenses)
            } else {
                applyAi(pendingOccurrences, store, starId, aiStarName, title, city, venue, editing, dateManuallySet, date, seat, ticketCost, expenses, m, aiExpenses, aiOccurrences)
            }
        }

    // 预填字段变化时回填一次
    LaunchedEffect(initialFields, initialExpenses, initialOccurrences) {
        if (initialFields.isNotEmpty() || initialExpenses.isNotEmpty() || initialOccurrences.isNotEmpty()) {
            applyAi(pendingOccurrences, store, starId, aiStarName, title, city, venue, editing, dateManuallySet, date, seat, ticketCost, expenses, initialFields, initialExpenses, initialOccurrences)
        }
    }

    Column(
        modifier = modifier.fillMaxSize()
    ) {
        PageHero(
            eyebrow = if (editing == null) "NEW SHOW" else "EDIT SHOW",
            amount = if (editing == null) "记演出" else "编辑演出",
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
                    "show",
                    listOf("starName", "title", "city", "venue", "date", "seat", "ticketCost")
                        + if (editing != null) listOf("note") else listOf("fromCity", "toCity"),
                    mapOf(
                        "starName" to "明星", "title" to "演出名称", "city" to "城市",
                        "venue" to "场馆", "date" to "观演日期", "seat" to "座位",
                        "ticketCost" to "票价", "note" to "备注",
                        "fromCity" to "出发城市", "toCity" to "到达城市"
                    ),
                    getImages(images),
                    if (editing != null)
                        "说要改什么，如：票价改成 880、座位改成内场 A 区"
                    else
                        "写一句演出信息；选了图片会一并识别",
                    editing != null,
                    if (editing != null) mapOf(
                        "starName" to starName, "title" to getTitle(title), "city" to getCity(city),
                        "venue" to getVenue(venue), "date" to getDate(date), "seat" to getSeat(seat),
                        "ticketCost" to getTicketCost(ticketCost), "note" to getNote(note)
                    ) else emptyMap(),
                    onAiApply,
                    { setAiMessage(aiMessage, it) }
                )
                if (editing != null) {
                    MoreMenuButton(
                        actions = listOf(
                            MoreAction("删除", danger = true) { setConfirmDelete(confirmDelete, true) }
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
            // Tapping the banner clears the message, which removes it.
            getAiMessage(aiMessage).takeIf { it.isNotBlank() }?.let { msg ->
                Spacer(Modifier.height(8.dp))
                Text(
                    msg,
                    color = Brand.leaf,
                    fontSize = 11.5.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(Brand.leafSoft)
                        .clickable { setAiMessage(aiMessage, "") }
                        .padding(horizontal = 12.dp, vertical = 9.dp)
                )
            }
            // 多场次：保存时每场各记一条
            val occurrences = getPendingOccurrences(pendingOccurrences)
            if (editing == null && occurrences.size > 1) {
                Spacer(Modifier.height(8.dp))
                Text(
                    "识别到 ${occurrences.size} 场：${occurrences.joinToString("、") { it.date }}，保存时每场各记一条。",
                    color = Brand.grayText,
                    fontSize = 11.sp
                )
            }
            // The copy-an-earlier-show row and its notice are composed only for new shows.
            if (editing == null) {
                Spacer(Modifier.height(10.dp))
                QuickPickRow(
                    title = "照抄一场",
                    hint = "同一巡演又看了一场？点一下自动填好",
                    items = recentPicks.map { it.id to "${it.title}  ${Format.formatAmount(it.ticketCost)}" },
                    selectedId = getFilledFromId(filledFromId),
                    onPick = { id ->
                        recentPicks.firstOrNull { it.id == id }?.let { s ->
                            applyPick(starId, ticketCost, expenses, date, filledFromId, s)
                        }
                    }
                )
                getFilledFromId(filledFromId)?.let { srcId ->
                    // 原条目找不到时名称留空
                    val srcTitle = recentPicks.firstOrNull { it.id == srcId }?.title.orEmpty()
                    Text(
                        "已照抄「$srcTitle」的明星、票价和支出，日期改为今天。",
                        modifier = Modifier.padding(top = 8.dp),
                        color = Brand.grayText,
                        fontSize = 11.sp
                    )
                }
                Spacer(Modifier.height(12.dp))
            }

            FormSection("演出信息", index = 1) {
                FormFieldRow(label = "明星", required = true) {
                    Box(modifier = Modifier.fillMaxWidth()) {
                        OutlinedTextField(
                            value = starName,
                            onValueChange = {},
                            readOnly = true,
                            leadingIcon = { Icon(Icons.Default.Person, null) },
                            trailingIcon = { PickerTrailing(isStarMenu(starMenu)) },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true
                        )
                        // 透明可点击层：打开明星列表
                        Box(modifier = Modifier.matchParentSize().clickable { setStarMenu(starMenu, true) })
                        DropdownMenu(expanded = isStarMenu(starMenu), onDismissRequest = { setStarMenu(starMenu, false) }) {
                            getStars(stars).forEach {
                                DropdownMenuItem(text = { Text(it.name) }, onClick = {
                                    setStarId(starId, it.starId)
                                    setStarMenu(starMenu, false)
                                })
                            }
                        }
                    }
                }
                FormFieldRow(label = "演出名称", required = true) {
                    SoftTextField(
                        value = getTitle(title),
                        onValueChange = { setTitle(title, it) },
                        placeholder = "巡演 / 音乐节 / 话剧",
                        singleLine = true,
                        error = isAttempted(attempted) && getTitle(title).isBlank()
                    )
                }
                FormFieldRow(label = "城市") {
                    CityPickerField(getCity(city), { setCity(city, it) })
                }
                FormFieldRow(label = "场馆") {
                    SoftTextField(
                        value = getVenue(venue), onValueChange = { setVenue(venue, it) },
                        placeholder = "体育馆 / 剧场", singleLine = true
                    )
                }
                FormFieldRow(label = "观演日期", required = true) {
                    // A picked date counts as set by hand, so a later AI suggestion keeps it.
                    DatePickerField(
                        getDate(date),
                        {
                            setDate(date, it)
                            setDateManuallySet(dateManuallySet, true)
                        },
                        error = isAttempted(attempted) && !isValidDate(getDate(date))
                    )
                }
                FormFieldRow(label = "座位") {
                    SoftTextField(
                        value = getSeat(seat), onValueChange = { setSeat(seat, it) },
                        placeholder = "内场 A 区 3 排", singleLine = true
                    )
                }
                FormFieldRow(label = "票价") {
                    SoftTextField(
                        value = getTicketCost(ticketCost), onValueChange = { setTicketCost(ticketCost, it) },
                        placeholder = "0.00", singleLine = true,
                        keyboardType = KeyboardType.Decimal,
                        leading = { Text("¥") }
                    )
                }
            }

            FormSection("其他花费", hint = "交通 / 住宿 / 餐饮 / 其他", index = 2) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    getExpenses(expenses).forEachIndexed { idx, e ->
                        // Keyed on the id, so a card's local state follows its expense after a
                        // delete.
                        key(e.id) {
                            ExpenseExpandedCard(
                                e = e,
                                issues = expenseIssues[idx].orEmpty(),
                                onUpdate = { updated -> updateExpense(expenses, idx) { updated } },
                                onDelete = { setExpenses(expenses, getExpenses(expenses).filterIndexed { i, _ -> i != idx }) },
                                onEdit = { openEditor(editor, idx, e) },
                            )
                        }
                    }
                    // A null index marks a new expense; the editor appends it on confirm.
                    Text(
                        "+ 添加一项花费",
                        Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(Brand.chipIdle)
                            .clickable { openEditor(editor, null, ShowExpense(id = Format.uid("e"), date = getDate(date))) }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        color = Brand.orangeDeep, fontSize = 13.sp
                    )
                    Text(
                        if (isSubTotalOpen(subTotalOpen)) "分类小计 ▴" else "分类小计 ▾",
                        Modifier.clickable { setSubTotalOpen(subTotalOpen, !isSubTotalOpen(subTotalOpen)) },
                        color = Brand.grayText, fontSize = 12.sp
                    )
                    if (isSubTotalOpen(subTotalOpen)) {
                        // 门票以外的四类，按明细汇总
                        Dict.SHOW_COST_FIELDS.drop(1).forEach { f ->
                            ReadOnlyAmount(f.label, bucketSum(expenses, f.key), "按明细汇总")
                        }
                    }
                }
            }

            FormSection("备注", index = 3) {
                SoftTextField(
                    value = getNote(note), onValueChange = { setNote(note, it) }, placeholder = "同行的人、应援、感受等",
                    singleLine = false, minLines = 2
                )
            }

            // Images are stored under imgOwner, so the save step can prune them and the delete
            // step can remove them along with the show.
            FormSection("图片", hint = "长按拖动排序", index = 4) {
                ImagePickerSection(
                    images = getImages(images),
                    ownerId = imgOwner,
                    showLabel = false,
                    onChange = { setImages(images, it) }
                )
            }

            Spacer(Modifier.height(16.dp))
        }

        // The footer shows the computed total and the first validation error, if there is one.
        FormFooter(
            "合计",
            sum,
            onBack,
            {
                saveShowClick(
                    context, imgOwner, editing, store, starName,
                    travelEff, hotelEff, mealEff, otherEff, onSaved,
                    attempted, sum, title, date, expenses, images, pendingOccurrences,
                    city, starId, venue, seat, ticketCost, note,
                )
            },
            if (editing == null) "确认记账" else "保存修改",
            footerError
        )

        // 弹层编辑一项花费：确定时写回原位置，新建时追加
        getEditor(editor)?.let { target ->
            fun editDraft(f: (ShowExpense) -> ShowExpense) {
                getEditor(editor)?.let { cur -> setEditor(editor, cur.copy(draft = f(cur.draft))) }
            }
            AppDialog(
                if (target.index == null) "添加花费" else "编辑花费",
                null,
                { setEditor(editor, null) },
                {
                    Row(Modifier.horizontalScroll(rememberScrollState())) {
                        Dict.SHOW_EXPENSE_TYPES.forEach { t ->
                            SelectableChip(t.label, target.draft.type == t.key) {
                                editDraft { it.copy(type = t.key, label = t.label, bucket = t.bucket) }
                            }
                            Spacer(Modifier.width(6.dp))
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    MoneyField(
                        target.draft.amount, { v -> editDraft { it.withManualAmount(v) } },
                        Modifier.fillMaxWidth(), stateKey = target.draft.id,
                    )
                    Spacer(Modifier.height(8.dp))
                    ExpenseFieldsEditor(
                        e = target.draft,
                        issues = validateExpense(target.draft, strict = false),
                        onUpdate = { updated -> editDraft { updated } },
                    )
                }
            ) {
                DialogActionText(text = "取消") { setEditor(editor, null) }
                Spacer(Modifier.weight(1f))
                DialogActionPrimary(
                    text = "确定",
                    onClick = {
                        val idx = target.index
                        val draft = getEditor(editor)?.draft ?: target.draft
                        if (idx == null) setExpenses(expenses, getExpenses(expenses) + draft)
                        else updateExpense(expenses, idx) { draft }
                        setEditor(editor, null)
                    }
                )
            }
        }

        // The dialog can appear only in edit mode, where imgOwner equals the existing show id.
        if (isConfirmDelete(confirmDelete)) {
            AppDialog(
                "删除？",
                "删除后不可恢复",
                { setConfirmDelete(confirmDelete, false) },
                { Icon(Icons.Default.Delete, contentDescription = null) }
            ) {
                DialogActionText(text = "取消") { setConfirmDelete(confirmDelete, false) }
                Spacer(Modifier.weight(1f))
                // The show is deleted first and then its images under the same owner; the form
                // then leaves through onBack, since nothing was saved.
                DialogActionPrimary(
                    text = "删除",
                    color = Brand.dangerRed,
                    onClick = {
                        store.deleteShow(imgOwner)
                        ImageStore.deleteOwner(context, imgOwner)
                        setConfirmDelete(confirmDelete, false)
                        onBack()
                    }
                )
            }
        }
    }
}

/**
 * Stars and all shows arrive as read-only State, so the form can read these lists but never
 * replace them.
 */
fun getStars(stars: State<List<Star>>): List<Star> {
    return stars.value
}

private fun getAllShows(allShows: State<List<Show>>): List<Show> {
    return allShows.value
}

fun getTitle(title: MutableState<String>): String {
    return title.value
}

fun setTitle(title: MutableState<String>, value: String) {
    title.value = value
}

private fun getStarId(starId: MutableState<String>): String {
    return starId.value
}

fun setStarId(starId: MutableState<String>, value: String) {
    starId.value = value
}

fun getCity(city: MutableState<String>): String {
    return city.value
}

fun setCity(city: MutableState<String>, value: String) {
    city.value = value
}

fun getVenue(venue: MutableState<String>): String {
    return venue.value
}

fun setVenue(venue: MutableState<String>, value: String) {
    venue.value = value
}

fun getDate(date: MutableState<String>): String {
    return date.value
}

fun setDate(date: MutableState<String>, value: String) {
    date.value = value
}

fun getSeat(seat: MutableState<String>): String {
    return seat.value
}

fun setSeat(seat: MutableState<String>, value: String) {
    seat.value = value
}

private fun isDateManuallySet(dateManuallySet: MutableState<Boolean>): Boolean {
    return dateManuallySet.value
}

fun setDateManuallySet(dateManuallySet: MutableState<Boolean>, value: Boolean) {
    dateManuallySet.value = value
}

private fun getAiStarName(aiStarName: MutableState<String>): String {
    return aiStarName.value
}

private fun setAiStarName(aiStarName: MutableState<String>, value: String) {
    aiStarName.value = value
}

fun getTicketCost(ticketCost: MutableState<String>): String {
    return ticketCost.value
}

fun setTicketCost(ticketCost: MutableState<String>, value: String) {
    ticketCost.value = value
}

private fun getNote(note: MutableState<String>): String {
    return note.value
}

private fun setNote(note: MutableState<String>, value: String) {
    note.value = value
}

private fun getImages(images: MutableState<List<String>>): List<String> {
    return images.value
}

private fun setImages(images: MutableState<List<String>>, value: List<String>) {
    images.value = value
}

fun getExpenses(expenses: MutableState<List<ShowExpense>>): List<ShowExpense> {
    return expenses.value
}

private fun setExpenses(expenses: MutableState<List<ShowExpense>>, value: List<ShowExpense>) {
    expenses.value = value
}

fun isAttempted(attempted: MutableState<Boolean>): Boolean {
    return attempted.value
}

private fun setAttempted(attempted: MutableState<Boolean>, value: Boolean) {
    attempted.value = value
}

private fun isConfirmDelete(confirmDelete: MutableState<Boolean>): Boolean {
    return confirmDelete.value
}

private fun setConfirmDelete(confirmDelete: MutableState<Boolean>, value: Boolean) {
    confirmDelete.value = value
}

fun isStarMenu(starMenu: MutableState<Boolean>): Boolean {
    return starMenu.value
}

fun setStarMenu(starMenu: MutableState<Boolean>, value: Boolean) {
    starMenu.value = value
}

private fun getFilledFromId(filledFromId: MutableState<String?>): String? {
    return filledFromId.value
}

private fun setFilledFromId(filledFromId: MutableState<String?>, value: String?) {
    filledFromId.value = value
}

private fun getAiMessage(aiMessage: MutableState<String>): String {
    return aiMessage.value
}

private fun setAiMessage(aiMessage: MutableState<String>, value: String) {
    aiMessage.value = value
}

private fun getPendingOccurrences(
    pendingOccurrences: MutableState<List<AiProxyClient.SuggestOccurrence>>,
): List<AiProxyClient.SuggestOccurrence> {
    return pendingOccurrences.value
}

private fun setPendingOccurrences(
    pendingOccurrences: MutableState<List<AiProxyClient.SuggestOccurrence>>,
    value: List<AiProxyClient.SuggestOccurrence>,
) {
    pendingOccurrences.value = value
}

private fun getEditor(editor: MutableState<EditorTarget?>): EditorTarget? {
    return editor.value
}

private fun setEditor(editor: MutableState<EditorTarget?>, value: EditorTarget?) {
    editor.value = value
}

private fun isSubTotalOpen(subTotalOpen: MutableState<Boolean>): Boolean {
    return subTotalOpen.value
}

private fun setSubTotalOpen(subTotalOpen: MutableState<Boolean>, value: Boolean) {
    subTotalOpen.value = value
}

private fun isExpandAll(expandAll: MutableState<Boolean>): Boolean {
    return expandAll.value
}

private fun setExpandAll(expandAll: MutableState<Boolean>, value: Boolean) {
    expandAll.value = value
}

// ──
// Logic
// ─────────────────────────────────────────────────────────────

private fun bucketSum(expenses: MutableState<List<ShowExpense>>, bucket: String): Double =
    Format.round2(getExpenses(expenses).filter { it.bucket == bucket }.sumOf { it.amount })

/** User-facing problem lines for the form's validation. */
private fun problems(
    sum: Double,
    title: MutableState<String>,
    date: MutableState<String>,
    expenses: MutableState<List<ShowExpense>>,
): List<String> = buildList {
    // Because the check is isBlank, a title made only of spaces, such as "  ", still adds the
    // missing-name message.
    if (getTitle(title).isBlank()) add("请填写演出名称")
    // The message names the yyyy-MM-dd pattern, which is the same pattern applyPick writes when it
    // fills the date.
    if (!isValidDate(getDate(date))) add("观演日期格式应为 yyyy-MM-dd")
    // Each result pairs an expense index with its issues. The label is looked up by that index,
    // and getOrNull with orEmpty gives an empty label when the index is outside the list.
    validateExpenses(getExpenses(expenses), strict = true).forEach { (idx, issues) ->
        val label = getExpenses(expenses).getOrNull(idx)?.label.orEmpty()
        // An expense with two issues adds two lines, each prefixed with the same label.
        issues.forEach { add(expenseIssueText(label, it.message)) }
    }
    // The caller supplies the total, so a total of 0.0 or less adds this message even when every
    // expense row passed its own checks.
    if (sum <= 0.0) add("至少填写一项费用")
}

/**
 * Replaces one expense by building a new list rather than changing the old one in place.
 */
private fun updateExpense(
    expenses: MutableState<List<ShowExpense>>,
    idx: Int,
    transform: (ShowExpense) -> ShowExpense,
) {
    // For idx 1 on [a, b, c], the result is [a, transform(b), c]. An idx outside the list still
    // assigns a new list, but its contents are unchanged.
    setExpenses(expenses, getExpenses(expenses).mapIndexed { i, e -> if (i == idx) transform(e) else e })
}

private fun openEditor(
    editor: MutableState<EditorTarget?>,
    idx: Int?,
    e: ShowExpense,
    ) {
    // The index and the expense are stored together in one EditorTarget, so the editor state
    // changes in a single write.
    setEditor(editor, EditorTarget(idx, e))
}

/**
 * Apply a picked show: copy its star, ticket cost and expenses (with fresh ids),
 * set the date to today and remember which show was used.
 */
private fun applyPick(
    starId: MutableState<String>,
    ticketCost: MutableState<String>,
    expenses: MutableState<List<ShowExpense>>,
    date: MutableState<String>,
    filledFromId: MutableState<String?>,
    s: Show,
) {
    // Title, city, venue, seat, note and images are left untouched, so anything already typed into
    // those fields stays.
    setStarId(starId, s.starId)
    // The ticket cost is held as text, so the show's number goes through money before it is
    // stored.
    setTicketCost(ticketCost, money(s.ticketCost))
    // Each copied expense gets a new id from Format.uid, seeded with its position. The third
    // expense, for example, uses "e2". This keeps the copies from sharing ids with the source
    // show.
    setExpenses(
        expenses,
        legacyExpenses(s).mapIndexed { i, e -> e.copy(id = Format.uid("e$i")) },
        )
    // The source show's own date is ignored; the date is set to today's date from the system
    // clock. The dateManuallySet flag is not changed here.
    setDate(date, Format.formatDate(System.currentTimeMillis(), "yyyy-MM-dd"))
    // The source show's id is stored last, after all the copied fields have been written.
    setFilledFromId(filledFromId, s.id)
}

/*
 * Merges an AI suggestion into the show form's state holders: m carries single text fields,
 * aiExpenses extra spending rows and aiOccurrences candidate dates. applyAi fills only blank
 * fields, so what the user typed wins, while applyAiEdit overwrites every field the AI returned.
 * Both read and write state only through the per-field read/write helpers, and both append cleaned
 * expenses rather than replacing the existing list.
 */

/**
 * Fill-if-blank merge; editing is consulted only when deciding whether an AI date may replace a
 * date the form already holds.
 */
private fun applyAi(
    pendingOccurrencesState: MutableState<List<AiProxyClient.SuggestOccurrence>>,
    store: LedgerStore,
    starIdState: MutableState<String>,
    aiStarNameState: MutableState<String>,
    titleState: MutableState<String>,
    cityState: MutableState<String>,
    venueState: MutableState<String>,
    editing: Show?,
    dateManuallySetState: MutableState<Boolean>,
    dateState: MutableState<String>,
    seatState: MutableState<String>,
    ticketCostState: MutableState<String>,
    expensesState: MutableState<List<ShowExpense>>,
    m: Map<String, String>,
    aiExpenses: List<ShowExpense> = emptyList(),
    aiOccurrences: List<AiProxyClient.SuggestOccurrence> = emptyList()
) {
    // 多个候选场次：按日期排序后暂存；0–1 个按单场处理。
    if (aiOccurrences.size > 1) {
        setPendingOccurrences(pendingOccurrencesState, aiOccurrences.sortedBy { it.date })
    }
    // 按姓名匹配已存明星：匹配到且尚未选明星时填入 starId；
    // 否则在 starId 与 aiStarName 均为空时记下 AI 给出的姓名。
    m["starName"]?.trim()?.takeIf { it.isNotBlank() }?.let { name ->
        val matched = store.stars.value.firstOrNull {
            // The match is loose: equal ignoring case, or either name containing the other
            // (case-sensitive), so "Li" matches a stored "Li Na". The first star in store order
            // wins.
            it.name.equals(name, ignoreCase = true) || it.name.contains(name) || name.contains(it.name)
        }
        // Once a star is selected, a later suggestion never replaces it, and an AI name is kept
        // only if nothing was chosen yet.
        if (matched != null && getStarId(starIdState).isBlank()) {
            setStarId(starIdState, matched.starId)
        } else if (getStarId(starIdState).isBlank() && getAiStarName(aiStarNameState).isBlank()) {
            setAiStarName(aiStarNameState, name)
        }
    }
    m["title"]?.let { if (getTitle(titleState).isBlank()) setTitle(titleState, it) }
    m["city"]?.let { if (getCity(cityState).isBlank()) setCity(cityState, it) }
    m["venue"]?.let { if (getVenue(venueState).isBlank()) setVenue(venueState, it) }
    m["date"]?.let {
        // A valid AI date is written when the form date is blank or invalid, or when the date was
        // not set by hand and no existing show is being edited. A valid date the user set by hand
        // is always kept.
        if (isValidDate(it) && (getDate(dateState).let { d -> d.isBlank() || !isValidDate(d) } || (!isDateManuallySet(dateManuallySetState) && editing == null)))
            setDate(dateState, it)
    }
    m["seat"]?.let { if (getSeat(seatState).isBlank()) setSeat(seatState, it) }
    // Thousands separators are stripped, so "1,280" parses as 1280.0. Zero, negative or
    // unparseable costs leave the field untouched.
    m["ticketCost"]?.let { c -> c.replace(",", "").toDoubleOrNull()?.takeIf { it > 0 }?.let {
        if (getTicketCost(ticketCostState).isBlank()) setTicketCost(ticketCostState, money(it))
    } }
    // AI 多笔个性化支出：追加到 expensesState（不覆盖用户已录项）；空数组视同无改动
    if (aiExpenses.isNotEmpty()) {
        // 用 m 中的 fromCity/toCity/city 补齐支出缺失的出发城市、到达城市和所在城市。
        val inferredFromCity = m["fromCity"]?.trim().orEmpty()
        val inferredToCity = m["toCity"]?.trim().orEmpty()
        val inferredCity = m["city"]?.trim().orEmpty()
        // Rows with no amount and no text in any city or note are dropped as empty.
        val merged = aiExpenses
            .filter { it.amount > 0 || it.fromCity.isNotBlank() || it.toCity.isNotBlank() || it.city.isNotBlank() || it.note.isNotBlank() }
            .map { e ->
                var out = e
                if (out.fromCity.isBlank() && inferredFromCity.isNotBlank()) out = out.copy(fromCity = inferredFromCity)
                if (out.toCity.isBlank() && inferredToCity.isNotBlank()) out = out.copy(toCity = inferredToCity)
                if (out.city.isBlank() && inferredCity.isNotBlank()) out = out.copy(city = inferredCity)
                // travelCost 仍缺到达城市时，用表单当前的演出城市补上。
                if (out.bucket == "travelCost" && out.toCity.isBlank() && getCity(cityState).isNotBlank()) {
                    out = out.copy(toCity = getCity(cityState))
                }
                // A fresh id with prefix "e" is assigned only when the AI row has none, so
                // supplied ids pass through unchanged.
                if (out.id.isBlank()) out.copy(id = Format.uid("e")) else out
            }
        // New rows go after the existing ones. Nothing is deduplicated, so applying the same
        // suggestion twice adds the rows twice.
        if (merged.isNotEmpty()) setExpenses(expensesState, getExpenses(expensesState) + merged)
    }
}

// 编辑态：AI 返回的字段直接覆盖表单。starName 匹配到已存明星时选中它并清空 aiStarName，
// 否则清空 starId 并记下姓名；合法日期写入后标记为手动设置。
private fun applyAiEdit(
    store: LedgerStore,
    starIdState: MutableState<String>,
    aiStarNameState: MutableState<String>,
    titleState: MutableState<String>,
    cityState: MutableState<String>,
    venueState: MutableState<String>,
    dateState: MutableState<String>,
    dateManuallySetState: MutableState<Boolean>,
    seatState: MutableState<String>,
    ticketCostState: MutableState<String>,
    noteState: MutableState<String>,
    expensesState: MutableState<List<ShowExpense>>,
    m: Map<String, String>,
    aiExpenses: List<ShowExpense> = emptyList()
) {
    m["starName"]?.trim()?.takeIf { it.isNotBlank() }?.let { name ->
        val matched = store.stars.value.firstOrNull {
            // Uses the same loose, first-match rule as applyAi.
            it.name.equals(name, ignoreCase = true) || it.name.contains(name) || name.contains(it.name)
        }
        if (matched != null) {
            setStarId(starIdState, matched.starId)
            setAiStarName(aiStarNameState, "")
        } else {
            // Clearing starId ensures a stale selection never sits beside the unmatched AI name.
            setStarId(starIdState, "")
            setAiStarName(aiStarNameState, name)
        }
    }
    m["title"]?.let { setTitle(titleState, it) }
    m["city"]?.let { setCity(cityState, it) }
    m["venue"]?.let { setVenue(venueState, it) }
    // AI 返回的非空字段一律覆盖；未返回的字段保持原值
    m["date"]?.let { if (isValidDate(it)) { setDate(dateState, it); setDateManuallySet(dateManuallySetState, true) } }
    m["seat"]?.let { setSeat(seatState, it) }
    // Same parsing as applyAi, but a valid cost replaces the current value even when one is
    // present.
    m["ticketCost"]?.let { c -> c.replace(",", "").toDoubleOrNull()?.takeIf { it > 0 }?.let { setTicketCost(ticketCostState, money(it)) } }
    m["note"]?.let { setNote(noteState, it) }
    // AI 支出追加到 expensesState；travelCost 缺到达城市时用其 city 补上。
    if (aiExpenses.isNotEmpty()) {
        val merged = aiExpenses
            .filter { it.amount > 0 || it.fromCity.isNotBlank() || it.toCity.isNotBlank() || it.city.isNotBlank() || it.note.isNotBlank() }
            .map { e ->
                val out = e.let {
                    // Unlike applyAi, the missing arrival city comes from the expense's own city,
                    // not from the form or m.
                    if (it.bucket == "travelCost" && it.toCity.isBlank() && !it.city.isBlank()) it.copy(toCity = it.city) else it
                }
                if (out.id.isBlank()) out.copy(id = Format.uid("e")) else out
            }
        // Expenses are still appended, not replaced, even in edit mode, while every other field is
        // overwritten.
        if (merged.isNotEmpty()) setExpenses(expensesState, getExpenses(expensesState) + merged)
    }
}

/*
 * Saves the show form once validation passes, first pruning the stored images down to the current
 * list and then writing shows through LedgerStore. A new show with more than one pending
 * occurrence is split up: expenses are grouped by city, and the primary show keeps its city's
 * group and all images. Each later occurrence with a positive ticket price becomes its own show
 * with its own city's expenses. bucketOf turns any expense list into per-category totals rounded
 * by Format.round2.
 */

// Save action of the show form: validates the input, splits multi-city occurrences
// into separate shows and stores them.
private fun saveShowClick(
    context: Context,
    imgOwner: String,
    editing: Show?,
    store: LedgerStore,
    starName: String,
    travelEff: Double,
    hotelEff: Double,
    mealEff: Double,
    otherEff: Double,
    onSaved: () -> Unit,
    attempted: MutableState<Boolean>,
    sum: Double,
    titleState: MutableState<String>,
    dateState: MutableState<String>,
    expensesState: MutableState<List<ShowExpense>>,
    imagesState: MutableState<List<String>>,
    pendingOccurrencesState: MutableState<List<AiProxyClient.SuggestOccurrence>>,
    cityState: MutableState<String>,
    starIdState: MutableState<String>,
    venueState: MutableState<String>,
    seatState: MutableState<String>,
    ticketCostState: MutableState<String>,
    noteState: MutableState<String>,
) {
    // The flag is set before validation, so it stays true even when errors stop the save.
    attempted.value = true
    // Any reported problem skips pruning, every store write and onSaved.
    val errs = problems(sum, titleState, dateState, expensesState)
    if (errs.isEmpty()) {
        // 保存时只保留当前图片，其余删除
        ImageStore.pruneOwner(context, imgOwner, getImages(imagesState))
        // 多城市：把"其余城市"拆成各自的独立场次（票价/费用按所属城市分桶）；
        // 仅一场（或编辑已有）时走原逻辑，不拆分。
        val multiApply = getPendingOccurrences(pendingOccurrencesState).size > 1 && editing == null
        val primary = getPendingOccurrences(pendingOccurrencesState).firstOrNull()
        // The first occurrence's city wins when it is non-blank; otherwise the form's city is used
        // as the primary key.
        val primaryCity = primary?.city?.takeIf { !it.isNullOrBlank() } ?: getCity(cityState)
        var primaryExpenses = getExpenses(expensesState)
        // This stays empty unless multiApply holds, and it is only read inside the multi-city
        // branch.
        var mapped: MutableMap<String, MutableList<com.dorvovia.starledger.data.ShowExpense>> = mutableMapOf()
        if (multiApply) {
            // 按各费用自身的城市分桶（不在已知城市中的落回主场次城市）。
            val validCities = (getPendingOccurrences(pendingOccurrencesState).map { it.city }.filter { !it.isNullOrBlank() }).toSet() + primaryCity
            val buckets: MutableMap<String, MutableList<com.dorvovia.starledger.data.ShowExpense>> = mutableMapOf()
            for (e in getExpenses(expensesState)) {
                // Expenses with no showCity or an unknown one join the primary city; for example,
                // with occurrences in A and B, an expense for C counts toward A.
                val bk = (if (e.showCity in validCities) e.showCity else null) ?: primaryCity
                buckets.getOrPut(bk) { mutableListOf() }.add(e)
            }
            // Removing the primary group leaves only the other cities in mapped; if no expense
            // matched the primary city, the primary show gets an empty list.
            primaryExpenses = buckets.remove(primaryCity) ?: emptyList()
            mapped = buckets
        }
        // The primary show reuses imgOwner as its id, which is the same owner the images were
        // pruned under; without a split, the precomputed effective costs are stored as they are.
        store.saveShow(ShowInput(
            id = imgOwner,
            starId = getStarId(starIdState).ifBlank { null },
            starName = starName,
            title = getTitle(titleState),
            city = getCity(cityState),
            venue = getVenue(venueState),
            date = getDate(dateState),
            seat = getSeat(seatState),
            ticketCost = parseAmount(getTicketCost(ticketCostState)),
            travelCost = if (multiApply) bucketOf(primaryExpenses, "travelCost") else travelEff,
            hotelCost = if (multiApply) bucketOf(primaryExpenses, "hotelCost") else hotelEff,
            mealCost = if (multiApply) bucketOf(primaryExpenses, "mealCost") else mealEff,
            otherCost = if (multiApply) bucketOf(primaryExpenses, "otherCost") else otherEff,
            note = getNote(noteState),
            images = getImages(imagesState),
            expenses = primaryExpenses,
        ))
        if (multiApply) {
            // 其余架次各建一条独立场次：城市取自该架次；费用落入对应城市桶；
            // 票价不大于 0 的架次跳过；图片只归主场次，备注合并去重。
            getPendingOccurrences(pendingOccurrencesState).drop(1).forEach { occ ->
                val occCost = occ.ticketCost.replace(",", "").toDoubleOrNull() ?: 0.0
                if (occCost <= 0.0) return@forEach
                val occCity = occ.city?.takeIf { it.isNotBlank() } ?: getCity(cityState)
                // An occurrence whose city equals the primary city finds no group here, because
                // that group was already removed, so it gets no expenses.
                val exps = mapped[occCity] ?: emptyList()
                // Every extra show gets a fresh id from Format.uid, so it shares no images with
                // the primary.
                store.saveShow(ShowInput(
                    id = Format.uid("s"),
                    starId = getStarId(starIdState).ifBlank { null },
                    starName = starName,
                    title = getTitle(titleState),
                    city = occCity,
                    venue = occ.venue?.takeIf { it.isNotBlank() } ?: getVenue(venueState),
                    date = occ.date,
                    seat = occ.seat,
                    ticketCost = Format.round2(occCost),
                    travelCost = bucketOf(exps, "travelCost"),
                    hotelCost = bucketOf(exps, "hotelCost"),
                    mealCost = bucketOf(exps, "mealCost"),
                    otherCost = bucketOf(exps, "otherCost"),
                    note = listOf(getNote(noteState), occ.note).filter { it.isNotBlank() }.distinct().joinToString("；"),
                    images = emptyList(),
                    expenses = exps,
                ))
            }
        }
        // The callback runs only after every store write for this save has been issued.
        onSaved()
    }
}

// 取某城市分桶内某类费用合计。
private fun bucketOf(list: List<com.dorvovia.starledger.data.ShowExpense>, bucket: String): Double =
    Format.round2(list.filter { it.bucket == bucket }.sumOf { it.amount })

/*
 * Renders the expanded card for one ShowExpense: a header with a type picker, an amount field and
 * a delete icon, then a field editor and a link to a popup editor. The card keeps no copy of the
 * expense. Each edit builds a new ShowExpense with copy or withManualAmount and hands it up
 * through onUpdate, so the caller owns the data and must recompose with the new value. The
 * caller's issues list decides which inputs are flagged. Only the dropdown's open state lives
 * here.
 */

/** 展开卡：类型 / 金额 / 删除 / 字段编辑 */
@Composable
private fun ExpenseExpandedCard(
    e: ShowExpense,
    issues: List<ExpenseIssue>,
    onUpdate: (ShowExpense) -> Unit,
    onDelete: () -> Unit,
    onEdit: () -> Unit,
) {
    // Whether the given field has a validation issue
    fun has(f: ExpenseField): Boolean = issues.any { it.field == f }

    // A type key missing from EXPENSE_TYPE_MAP falls back to the last entry of SHOW_EXPENSE_TYPES,
    // so the chip always has a label. For example, an unmapped key shows that last entry's label.
    val meta = Dict.EXPENSE_TYPE_MAP[e.type] ?: Dict.SHOW_EXPENSE_TYPES.last()
    // typeMenu is remembered only while the card stays in composition, so the menu starts closed
    // again if the card leaves and returns.
    var typeMenu by remember { mutableStateOf(false) }
    Column(
        Modifier
            .fillMaxWidth()
            .softShadow(12.dp, 20.dp, 3.dp, 0.1f)
            .clip(RoundedCornerShape(20.dp))
            .background(Brand.card2)
            .padding(12.dp),
    ) {
        // header：类型切换 chip + 金额 + 删除
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The Box holds both the chip and the DropdownMenu, so the menu is anchored to the
            // chip.
            Box {
                Row(
                    Modifier
                        .clickable { typeMenu = true }
                        .padding(vertical = 6.dp),
                ) {
                    Text(meta.label, color = Brand.orangeDeep, fontSize = 13.sp)
                    Text(" ▾", color = Brand.grayText, fontSize = 12.sp)
                }
                DropdownMenu(
                    expanded = typeMenu,
                    onDismissRequest = { typeMenu = false },
                ) {
                    // Choosing a type rewrites type, label and bucket together from the same
                    // dictionary entry, so the three stay consistent, and then closes the menu.
                    // Re-picking the current type still calls onUpdate.
                    Dict.SHOW_EXPENSE_TYPES.forEach { t ->
                        DropdownMenuItem(
                            text = { Text(t.label) },
                            onClick = {
                                onUpdate(e.copy(type = t.key, label = t.label, bucket = t.bucket))
                                typeMenu = false
                            },
                        )
                    }
                }
            }
            Spacer(Modifier.width(6.dp))
            // Amount edits go through withManualAmount rather than a plain copy.
            // Modifier.weight(1f) gives the field the header width left after the chip and the
            // delete icon. Its error flag is true only when some issue targets AMOUNT.
            MoneyField(
                e.amount, { v -> onUpdate(e.withManualAmount(v)) },
                Modifier.weight(1f), has(ExpenseField.AMOUNT), e.id,
            )
            Spacer(Modifier.width(6.dp))
            // The icon calls onDelete directly with no confirmation here, so any removal or undo
            // is up to the caller.
            VibeIcon(
                VibeGlyph.Close, "删除这项支出",
                Modifier
                    .size(20.dp)
                    .clickable(onClick = onDelete),
                tint = Brand.dangerRed,
            )
        }
        Spacer(Modifier.height(8.dp))

        // The editor gets the same issues list and onUpdate, so its edits travel the same path as
        // the header's edits.
        ExpenseFieldsEditor(
            e = e,
            issues = issues,
            onUpdate = onUpdate,
        )

        Spacer(Modifier.height(8.dp))

        Row {
            // The weighted spacer pushes the popup-edit link to the right edge.
            Spacer(Modifier.weight(1f))
            // A tap only calls onEdit, and opening the popup is left to the caller.
            Text(
                "在弹层里编辑",
                Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(Brand.chipIdle)
                    .clickable(onClick = onEdit)
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                color = Brand.orangeDeep, fontSize = 12.sp
            )
        }
    }
}

/** 明细字段编辑：按类型 layout 给出城市、日期 / 日期区间与备注；每次改动经 onUpdate 交回 */
@Composable
private fun ExpenseFieldsEditor(
    e: ShowExpense,
    issues: List<ExpenseIssue>,
    onUpdate: (ShowExpense) -> Unit,
) {
    fun has(vararg f: ExpenseField): Boolean = issues.any { it.field in f }

    // Unknown types fall back to "simple", as in validateExpense.
    val meta = Dict.EXPENSE_TYPE_MAP[e.type]
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        when (meta?.layout ?: "simple") {
            "travel" -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CityPickerField(e.fromCity, { onUpdate(e.copy(fromCity = it)) }, "出发城市", Modifier.weight(1f), has(ExpenseField.FROM_CITY))
                    Text(" → ", color = Brand.grayText, fontSize = 13.sp)
                    CityPickerField(e.toCity, { onUpdate(e.copy(toCity = it)) }, "到达城市", Modifier.weight(1f), has(ExpenseField.TO_CITY))
                }
                DateRangeField(
                    e.startTime, e.endTime, { s, t -> onUpdate(e.copy(startTime = s, endTime = t)) },
                    "出发日期 ~ 到达日期", error = has(ExpenseField.START_DATE, ExpenseField.END_DATE),
                    title = "选择出发 / 到达日期",
                )
            }
            "hotel" -> {
                CityPickerField(e.city, { onUpdate(e.copy(city = it)) }, "酒店所在城市", error = has(ExpenseField.CITY))
                DateRangeField(
                    e.checkIn, e.checkOut, { s, t -> onUpdate(e.copy(checkIn = s, checkOut = t)) },
                    "入住日期 ~ 离店日期", error = has(ExpenseField.CHECK_IN, ExpenseField.CHECK_OUT),
                    title = "选择入住 / 离店日期",
                )
            }
            "meal", "local" -> {
                CityPickerField(e.city, { onUpdate(e.copy(city = it)) }, "所在城市", error = has(ExpenseField.CITY))
                DatePickerField(
                    e.date, { onUpdate(e.copy(date = it)) },
                    if (meta?.layout == "meal") "用餐日期" else "用车日期", error = has(ExpenseField.SPEND_DATE),
                )
            }
            else -> DatePickerField(e.date, { onUpdate(e.copy(date = it)) }, "日期", error = has(ExpenseField.SPEND_DATE))
        }
        SoftTextField(
            value = e.note, onValueChange = { onUpdate(e.copy(note = it)) },
            placeholder = meta?.hint ?: "备注", singleLine = true
        )
    }
}

/** 手填金额：直接替换 amount */
private fun ShowExpense.withManualAmount(v: Double): ShowExpense = copy(amount = v)

/*
 * Renders a read-only amount row, rebuilds expense entries from a show's older per-category cost
 * fields, and formats amounts for input fields.
 */

/** 只读展示型金额格 */
@Composable
private fun ReadOnlyAmount(label: String, amount: Double, hint: String) {
    // Like the editable field, an amount of zero or less shows as a grey dash rather than a
    // number.
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Brand.chipIdle)
        .padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.width(58.dp), color = Brand.grayText, fontSize = 13.sp)
        Text(if (amount > 0) Format.formatAmount(amount) else "—", modifier = Modifier.weight(1f),
            color = if (amount > 0) Brand.inkText else Brand.grayText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Text(hint, color = Brand.orangeDeep, fontSize = 11.sp)
    }
}

/**
 * Returns the stored expenses unchanged whenever there are any. Otherwise it builds entries from
 * the four old cost fields, in the order travel, hotel, meal, other.
 */
private fun legacyExpenses(s: Show): List<ShowExpense> {
    if (s.expenses.isNotEmpty()) return s.expenses
    val out = ArrayList<ShowExpense>()
    // Costs of zero or less are skipped, so a show with hotelCost 300 and every other cost 0
    // yields a single hotel entry of 300.
    fun add(amt: Double, type: String, bucket: String, detail: String) {
        // Each call draws a fresh id from Format.uid, so two calls on the same show give entries
        // with different ids. The bucket is the old field name, such as travelCost, and the detail
        // text goes into the note.
        if (amt > 0) out.add(ShowExpense(id = Format.uid("e"), type = type,
            label = Dict.EXPENSE_TYPE_MAP[type]?.label ?: "其他", bucket = bucket,
            amount = Format.round2(amt), date = s.date, note = detail))
    }
    add(s.travelCost, "car", "travelCost", "原手填交通费用")
    add(s.hotelCost, "hotel", "hotelCost", "原手填住宿费用")
    add(s.mealCost, "meal", "mealCost", "原手填餐饮费用")
    add(s.otherCost, "other", "otherCost", "原手填其他费用")
    return out
}

/**
 * Mirrors the card's amount display: 0.0 becomes an empty string, and any other value goes through
 * formatAmount with false.
 */
private fun money(v: Double): String = if (v == 0.0) "" else Format.formatAmount(v, false)
