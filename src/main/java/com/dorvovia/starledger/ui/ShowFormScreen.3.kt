/*
 * Saves the show form once validation passes, first pruning the stored images down to the current
 * list and then writing shows through LedgerStore. A new show with more than one pending
 * occurrence is split up: expenses are grouped by city, and the primary show keeps its city's
 * group and all images. Each later occurrence with a positive ticket price becomes its own show
 * with its own city's expenses. bucketOf turns any expense list into per-category totals rounded
 * by Format.round2.
 */
package com.dorvovia.starledger.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dorvovia.starledger.data.AiProxyClient
import com.dorvovia.starledger.data.Format
import com.dorvovia.starledger.data.ImageStore
import com.dorvovia.starledger.data.LedgerStore
import com.dorvovia.starledger.data.Show
import com.dorvovia.starledger.data.ShowExpense
import com.dorvovia.starledger.data.ShowInput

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
        ImageStore.pruneOwner(context, imgOwner, imagesValue(imagesState))
        // 多城市：把"其余城市"拆成各自的独立场次（票价/费用按所属城市分桶）；
        // 仅一场（或编辑已有）时走原逻辑，不拆分。
        val multiApply = pendingOccurrencesValue(pendingOccurrencesState).size > 1 && editing == null
        val primary = pendingOccurrencesValue(pendingOccurrencesState).firstOrNull()
        // The first occurrence's city wins when it is non-blank; otherwise the form's city is used
        // as the primary key.
        val primaryCity = primary?.city?.takeIf { !it.isNullOrBlank() } ?: cityValue(cityState)
        var primaryExpenses = expensesValue(expensesState)
        // This stays empty unless multiApply holds, and it is only read inside the multi-city
        // branch.
        var mapped: MutableMap<String, MutableList<com.dorvovia.starledger.data.ShowExpense>> = mutableMapOf()
        if (multiApply) {
            // 按各费用自身的城市分桶（不在已知城市中的落回主场次城市）。
            val validCities = (pendingOccurrencesValue(pendingOccurrencesState).map { it.city }.filter { !it.isNullOrBlank() }).toSet() + primaryCity
            val buckets: MutableMap<String, MutableList<com.dorvovia.starledger.data.ShowExpense>> = mutableMapOf()
            for (e in expensesValue(expensesState)) {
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
            starId = starIdValue(starIdState).ifBlank { null },
            starName = starName,
            title = titleValue(titleState),
            city = cityValue(cityState),
            venue = venueValue(venueState),
            date = dateValue(dateState),
            seat = seatValue(seatState),
            ticketCost = toD(ticketCostValue(ticketCostState)),
            travelCost = if (multiApply) bucketOf(primaryExpenses, "travelCost") else travelEff,
            hotelCost = if (multiApply) bucketOf(primaryExpenses, "hotelCost") else hotelEff,
            mealCost = if (multiApply) bucketOf(primaryExpenses, "mealCost") else mealEff,
            otherCost = if (multiApply) bucketOf(primaryExpenses, "otherCost") else otherEff,
            note = noteValue(noteState),
            images = imagesValue(imagesState),
            expenses = primaryExpenses,
        ))
        if (multiApply) {
            // 其余架次各建一条独立场次：城市取自该架次；费用落入对应城市桶；
            // 票价不大于 0 的架次跳过；图片只归主场次，备注合并去重。
            pendingOccurrencesValue(pendingOccurrencesState).drop(1).forEach { occ ->
                val occCost = occ.ticketCost.replace(",", "").toDoubleOrNull() ?: 0.0
                if (occCost <= 0.0) return@forEach
                val occCity = occ.city?.takeIf { it.isNotBlank() } ?: cityValue(cityState)
                // An occurrence whose city equals the primary city finds no group here, because
                // that group was already removed, so it gets no expenses.
                val exps = mapped[occCity] ?: emptyList()
                // Every extra show gets a fresh id from Format.uid, so it shares no images with
                // the primary.
                store.saveShow(ShowInput(
                    id = Format.uid("s"),
                    starId = starIdValue(starIdState).ifBlank { null },
                    starName = starName,
                    title = titleValue(titleState),
                    city = occCity,
                    venue = occ.venue?.takeIf { it.isNotBlank() } ?: venueValue(venueState),
                    date = occ.date,
                    seat = occ.seat,
                    ticketCost = Format.round2(occCost),
                    travelCost = bucketOf(exps, "travelCost"),
                    hotelCost = bucketOf(exps, "hotelCost"),
                    mealCost = bucketOf(exps, "mealCost"),
                    otherCost = bucketOf(exps, "otherCost"),
                    note = listOf(noteValue(noteState), occ.note).filter { it.isNotBlank() }.distinct().joinToString("；"),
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
