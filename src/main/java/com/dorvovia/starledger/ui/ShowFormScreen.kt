/*
 * Helpers for a show-entry form whose state lives in Compose State holders that the caller creates
 * and passes in. Each getter or setter reads or writes the value of one holder, so writes reach
 * any composable that reads that holder. The logic below works on the same holders. It sums
 * expenses per bucket, builds the list of validation messages, replaces one expense in the list,
 * opens the expense editor, and fills the form from an earlier show. The problems function takes
 * the expense total as a ready-made number from its caller instead of computing it.
 */
package com.dorvovia.starledger.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dorvovia.starledger.data.AiProxyClient
import com.dorvovia.starledger.data.Format
import com.dorvovia.starledger.data.Show
import com.dorvovia.starledger.data.ShowExpense
import com.dorvovia.starledger.data.Star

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

private fun getStarId(starId: MutableState<String?>): String? {
    return starId.value
}

fun setStarId(starId: MutableState<String?>, value: String?) {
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
    validateExpenses(getExpenses(expenses), verifiedRequired = true).forEach { (idx, issues) ->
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
    starId: MutableState<String?>,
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
