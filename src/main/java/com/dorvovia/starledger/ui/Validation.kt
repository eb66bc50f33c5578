/*
 * Checks expense entries for bad amounts and dates, and flags dates far from a show date. Every
 * check goes through dateMillis, so a string it rejects counts as missing and is never compared.
 * Which date fields apply depends on the layout found in Dict.EXPENSE_TYPE_MAP for the expense
 * type. Unknown types fall back to "simple". Results are keyed by each expense's index in the
 * input list.
 */
package com.dorvovia.starledger.ui

import com.dorvovia.starledger.data.Dict
import com.dorvovia.starledger.data.ShowExpense

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import kotlin.math.abs

private val DATE_PATTERN = Regex("""^\d{4}-\d{2}-\d{2}$""")

fun dateMillis(value: String): Long? {
    val date = value.trim()
    if (!DATE_PATTERN.matches(date)) return null
    return try {
        SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            // Non-lenient parsing rejects impossible dates such as 2023-02-30 instead of rolling
            // them into March.
            isLenient = false
            // With UTC, each valid date maps to its midnight UTC. Two dates therefore differ by an
            // exact multiple of 86,400,000 ms, whatever the device zone.
            timeZone = TimeZone.getTimeZone("UTC")
        }.parse(date)?.time
    } catch (_: Exception) {
        // A parse failure returns null, the same as a shape mismatch.
        null
    }
}

fun isValidDate(value: String): Boolean = dateMillis(value) != null

/** 返回 end 与 start 的比较结果(负数表示 end 早于 start);任一非法返回 null */
fun compareDate(start: String, end: String): Int? {
    return (dateMillis(start) ?: return null)
        .let { s -> (dateMillis(end) ?: return null).compareTo(s) }
}

/**
 * Negative amounts are flagged in both modes. A zero amount passes when strict is false, but gets
 * the "not filled" issue when strict is true.
 */
fun validateExpense(e: ShowExpense, strict: Boolean): List<ExpenseIssue> {
    val out = mutableListOf<ExpenseIssue>()
    val layout = Dict.EXPENSE_TYPE_MAP[e.type]?.layout ?: "simple"
    if (e.amount < 0) out += ExpenseIssue(ExpenseField.AMOUNT, "金额不能为负数")
    else if (strict && e.amount <= 0) out += ExpenseIssue(ExpenseField.AMOUNT, "这笔明细还没填金额")
    when (layout) {
        "travel" -> {
            checkDate(out, e.startTime, ExpenseField.START_DATE, "出发日期")
            checkDate(out, e.endTime, ExpenseField.END_DATE, "到达日期")
            // Only a non-blank fromCity is checked, so two empty cities are not reported as the
            // same.
            if (e.fromCity.isNotBlank() && e.fromCity == e.toCity) out += ExpenseIssue(ExpenseField.TO_CITY, "出发城市与到达城市相同")
            // compareDate gives null when either date is blank or malformed, so this fires only
            // when both dates parse and the end comes first.
            if (compareDate(e.startTime, e.endTime)?.let { it < 0 } == true) out += ExpenseIssue(ExpenseField.END_DATE, "到达日期早于出发日期")
        }
        "meal" -> checkDate(out, e.date, ExpenseField.SPEND_DATE, "用餐日期")
        "hotel" -> {
            checkDate(out, e.checkIn, ExpenseField.CHECK_IN, "入住日期")
            checkDate(out, e.checkOut, ExpenseField.CHECK_OUT, "离店日期")
            if (compareDate(e.checkIn, e.checkOut)?.let { it < 0 } == true) out += ExpenseIssue(ExpenseField.CHECK_OUT, "离店日期早于入住日期")
        }
        "local" -> {
            // Uses date, or startTime when date is blank. If both are blank, no date issue is
            // reported.
            val planned = e.date.ifBlank { e.startTime }
            if (planned.isNotBlank()) {
                checkDate(out, planned, ExpenseField.SPEND_DATE, "用车日期")
            }
        }
        else -> checkDate(out, e.date, ExpenseField.SPEND_DATE, "日期")
    }
    return out
}

/**
 * Blank values pass, so a missing date is never an error here.
 */
private fun checkDate(out: MutableList<ExpenseIssue>, value: String, field: ExpenseField, label: String) {
    if (value.isNotBlank() && !isValidDate(value)) out += ExpenseIssue(field, "${label}格式应为 yyyy-MM-dd")
}

/**
 * Keeps only expenses with at least one issue. An empty list gives an empty map.
 */
fun validateExpenses(list: List<ShowExpense>, strict: Boolean): Map<Int, List<ExpenseIssue>> =
    list.mapIndexedNotNull { index, expense -> validateExpense(expense, strict).takeIf { it.isNotEmpty() }?.let { index to it } }.toMap()

fun expenseIssueText(label: String, message: String): String = if (label.isBlank()) message else "$label：$message"

/** 明细日期距演出日期 showDate 超过 maxDays 天的提示 */
fun expenseDateWarnings(expenses: List<ShowExpense>, showDate: String, maxDays: Int = 30): List<ExpenseDateWarning> {
    // An unparseable show date turns off all warnings.
    val show = dateMillis(showDate) ?: return emptyList()
    return buildList {
        expenses.forEachIndexed { index, expense ->
            val layout = Dict.EXPENSE_TYPE_MAP[expense.type]?.layout ?: "simple"
            val fields = when (layout) {
                "travel" -> listOf(expense.startTime to "出发日期", expense.endTime to "到达日期")
                "meal" -> listOf(expense.date to "用餐日期")
                "hotel" -> listOf(expense.checkIn to "入住日期", expense.checkOut to "离店日期")
                "local" -> listOf((expense.date.ifBlank { expense.startTime } to "用车日期"))
                else -> listOf(expense.date to "日期")
            }
            // Blank or malformed values are dropped. The gap is counted in whole days: show
            // 2024-01-01 and check-out 2024-02-05 give 35.
            val diffs = fields.mapNotNull { (value, label) -> dateMillis(value)?.let { label to ((abs(it - show) / 86_400_000L).toInt()) } }
            val largestGap = diffs.maxByOrNull { it.second }
            // Only the largest gap per expense is used. It must be strictly greater than maxDays,
            // so exactly 30 days does not warn with the default.
            if (largestGap != null && largestGap.second > maxDays) {
                add(ExpenseDateWarning(index, expense.label, largestGap.first, largestGap.second))
            }
        }
    }
}
