/*
 * Merges an AI suggestion into the show form's state holders: m carries single text fields,
 * aiExpenses extra spending rows and aiOccurrences candidate dates. applyAi fills only blank
 * fields, so what the user typed wins, while applyAiEdit overwrites every field the AI returned.
 * Both read and write state only through the per-field read/write helpers, and both append cleaned
 * expenses rather than replacing the existing list.
 */
package com.dorvovia.starledger.ui

import androidx.compose.runtime.MutableState
import com.dorvovia.starledger.data.AiProxyClient
import com.dorvovia.starledger.data.Format
import com.dorvovia.starledger.data.LedgerStore
import com.dorvovia.starledger.data.Show
import com.dorvovia.starledger.data.ShowExpense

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
        writePendingOccurrences(pendingOccurrencesState, aiOccurrences.sortedBy { it.date })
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
        if (matched != null && readStarId(starIdState).isBlank()) {
            writeStarId(starIdState, matched.starId)
        } else if (readStarId(starIdState).isBlank() && readAiStarName(aiStarNameState).isBlank()) {
            writeAiStarName(aiStarNameState, name)
        }
    }
    m["title"]?.let { if (readTitle(titleState).isBlank()) writeTitle(titleState, it) }
    m["city"]?.let { if (readCity(cityState).isBlank()) writeCity(cityState, it) }
    m["venue"]?.let { if (readVenue(venueState).isBlank()) writeVenue(venueState, it) }
    m["date"]?.let {
        // A valid AI date is written when the form date is blank or invalid, or when the date was
        // not set by hand and no existing show is being edited. A valid date the user set by hand
        // is always kept.
        if (isValidDate(it) && (readDate(dateState).let { d -> d.isBlank() || !isValidDate(d) } || (!readDateManuallySet(dateManuallySetState) && editing == null)))
            writeDate(dateState, it)
    }
    m["seat"]?.let { if (readSeat(seatState).isBlank()) writeSeat(seatState, it) }
    // Thousands separators are stripped, so "1,280" parses as 1280.0. Zero, negative or
    // unparseable costs leave the field untouched.
    m["ticketCost"]?.let { c -> c.replace(",", "").toDoubleOrNull()?.takeIf { it > 0 }?.let {
        if (readTicketCost(ticketCostState).isBlank()) writeTicketCost(ticketCostState, money(it))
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
                if (out.bucket == "travelCost" && out.toCity.isBlank() && readCity(cityState).isNotBlank()) {
                    out = out.copy(toCity = readCity(cityState))
                }
                // A fresh id with prefix "e" is assigned only when the AI row has none, so
                // supplied ids pass through unchanged.
                if (out.id.isBlank()) out.copy(id = Format.uid("e")) else out
            }
        // New rows go after the existing ones. Nothing is deduplicated, so applying the same
        // suggestion twice adds the rows twice.
        if (merged.isNotEmpty()) writeExpenses(expensesState, readExpenses(expensesState) + merged)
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
            writeStarId(starIdState, matched.starId)
            writeAiStarName(aiStarNameState, "")
        } else {
            // Clearing starId ensures a stale selection never sits beside the unmatched AI name.
            writeStarId(starIdState, "")
            writeAiStarName(aiStarNameState, name)
        }
    }
    m["title"]?.let { writeTitle(titleState, it) }
    m["city"]?.let { writeCity(cityState, it) }
    m["venue"]?.let { writeVenue(venueState, it) }
    // AI 返回的非空字段一律覆盖；未返回的字段保持原值
    m["date"]?.let { if (isValidDate(it)) { writeDate(dateState, it); writeDateManuallySet(dateManuallySetState, true) } }
    m["seat"]?.let { writeSeat(seatState, it) }
    // Same parsing as applyAi, but a valid cost replaces the current value even when one is
    // present.
    m["ticketCost"]?.let { c -> c.replace(",", "").toDoubleOrNull()?.takeIf { it > 0 }?.let { writeTicketCost(ticketCostState, money(it)) } }
    m["note"]?.let { writeNote(noteState, it) }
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
        if (merged.isNotEmpty()) writeExpenses(expensesState, readExpenses(expensesState) + merged)
    }
}
