/*
 * Converts loosely typed values into numbers and dates, and formats them as yuan amounts, dates
 * and relative times. Date input goes through toDate, which tries each pattern in dateFormats
 * through parseDate and falls back to the current time, so bad strings never throw. groupSumBy
 * totals items per key, and recentMonths spreads dated amounts over the last n calendar months via
 * monthKey, scaling each bucket to a percent of the largest. Sums are kept at two decimals through
 * round2.
 */
package com.dorvovia.starledger.data

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import kotlin.math.roundToInt

/** 金额 / 日期 / 聚合工具。 */
object Format {

    // 加上一个极小量以抵消二进制浮点误差；null 或非有限值返回 0
    fun round2(n: Double?): Double {
        if (n != null && n.isFinite()) {
            // Rounds to cents via Math.round on value times 100; a literal like 1.005 is stored
            // just below itself, and the nudge lets it round to 1.01.
            return Math.round((n + 2.220446049250313e-16) * 100.0) / 100.0
        }
        return 0.0
    }

    /**
     * Strings are trimmed first, so " 12.5 " gives 12.5; unparsable strings, null and other types
     * give fallback.
     */
    fun toNumber(v: Any?, fallback: Double = 0.0): Double = when (v) {
        is Number -> v.toDouble()
        is String -> v.trim().toDoubleOrNull() ?: fallback
        else -> fallback
    }

    fun formatAmount(n: Double, symbol: Boolean = true, decimals: Int = 2): String {
        val r = round2(n)
        // Locale.US forces comma grouping and a dot decimal on any device, e.g. 1234.5 gives
        // "1,234.50"; decimals only changes display, since r is already rounded.
        val body = String.format(Locale.US, "%,.${decimals}f", r)
        return if (symbol) "¥$body" else body
    }

    fun formatAmountShort(n: Double): String {
        val r = round2(n)
        // From 10000 up the value is shown in units of 万: 123456 gives "¥12.35万".
        return if (r >= 10000) "¥${String.format(Locale.US, "%.2f", r / 10_000)}万"
        else formatAmount(r)
    }

    private fun pad(n: Int) = if (n < 10) "0$n" else "$n"

    fun toDate(input: Any?): Date = when (input) {
        is Date -> input
        is Long -> Date(input)
        is Int -> Date(input.toLong())
        is String -> {
            // Dashes become slashes and the T separator a space, so ISO-like text can match the
            // slash patterns.
            val s = input.replace("-", "/").replace("T", " ")
            // Drops everything from the first dot, removing fractional seconds and any zone suffix
            // after them.
            val trimmed = s.replace(Regex("\\..*$"), "")
            parseDate(trimmed) ?: parseDate(input) ?: Date()
        }
        else -> Date()
    }

    private fun parseDate(s: String): Date? {
        for (f in dateFormats) {
            try {
                // Non-lenient, so fields such as month 13 are rejected instead of rolled over.
                val fmt = SimpleDateFormat(f, Locale.US).apply { isLenient = false }
                val d = fmt.parse(s.trim())
                if (d != null) return d
            } catch (_: Exception) {
            }
        }
        return null
    }

    fun formatDate(input: Any?, pattern: String = "yyyy-MM-dd"): String {
        val d = toDate(input)
        // Uses the default time zone; tokens are replaced as plain text, case-sensitively, so MM
        // and mm stay distinct.
        val c = Calendar.getInstance().apply { time = d }
        return pattern
            .replace("yyyy", c.get(Calendar.YEAR).toString())
            .replace("MM", pad(c.get(Calendar.MONTH) + 1))
            .replace("dd", pad(c.get(Calendar.DAY_OF_MONTH)))
            .replace("HH", pad(c.get(Calendar.HOUR_OF_DAY)))
            .replace("mm", pad(c.get(Calendar.MINUTE)))
    }

    fun formatRelative(input: Any?): String {
        val d = toDate(input).time
        val diff = System.currentTimeMillis() - d
        val min = 60_000L
        val hour = 60 * min
        val day = 24 * hour
        return when {
            // Future timestamps show only month and day.
            diff < 0 -> formatDate(d, "MM-dd")
            diff < min -> "刚刚"
            // Integer division truncates: 150 seconds gives "2 分钟前".
            diff < hour -> "${diff / min} 分钟前"
            diff < day -> "${diff / hour} 小时前"
            // Covers 24 to 48 hours ago, not the previous calendar day.
            diff < 2 * day -> "昨天"
            diff < 7 * day -> "${diff / day} 天前"
            else -> formatDate(d, "yyyy-MM-dd")
        }
    }

    fun monthKey(input: Any? = null): String = formatDate(input ?: Date(), "yyyy-MM")

    fun monthLabel(ym: String): String {
        val p = ym.split("-")
        if (p.size == 2) {
            // Strips leading zeros, so a "03" month becomes "3月"; a non-numeric part is used as
            // is.
            val n = p[1].toIntOrNull() ?: p[1]
            return "${n}月"
        }
        return ym
    }

    fun <T> groupSumBy(
        list: List<T>,
        keyFn: (T) -> String?,
        amountFn: (T) -> Double,
    ): List<Triple<String, Double, Int>> {
        // Insertion order is kept, so keys with equal totals stay in first-seen order after the
        // stable descending sort.
        val acc = linkedMapOf<String, Pair<Double, Int>>()
        for (item in list) {
            val key = keyFn(item)
            if (key.isNullOrEmpty()) continue
            val cur = acc[key] ?: Pair(0.0, 0)
            acc[key] = Pair(round2(cur.first + amountFn(item)), cur.second + 1)
        }
        return acc.map { Triple(it.key, it.value.first, it.value.second) }
            .sortedByDescending { it.second }
    }

    fun recentMonths(
        dates: List<Pair<String, Double>>, // (dateStr, amount)
        n: Int = 6,
    ): List<MonthBucket> {
        val now = Calendar.getInstance()
        val buckets = ArrayList<MonthBucket>(n)
        val index = HashMap<String, MonthBucket>()
        // build buckets for last n months
        for (i in n - 1 downTo 0) {
            // Clones so now stays unchanged; counting i down makes the list run oldest month
            // first.
            val c = (now.clone() as Calendar).apply { add(Calendar.MONTH, -i) }
            // move day to 1
            c.set(Calendar.DAY_OF_MONTH, 1)
            val ym = formatDate(c.time, "yyyy-MM")
            val b = MonthBucket(ym, monthLabel(ym))
            buckets.add(b)
            index[ym] = b
        }
        for ((date, amount) in dates) {
            val ym = monthKey(date)
            // Dates outside the window are skipped.
            val b = index[ym] ?: continue
            b.amount = round2(b.amount + amount)
            b.count += 1
        }
        // Floor of 1.0 prevents division by zero; with max 250, a bucket of 100 gets 40.
        val maxV = (buckets.maxOfOrNull { it.amount } ?: 0.0).coerceAtLeast(1.0)
        buckets.forEach { it.percent = (it.amount / maxV * 100).roundToInt() }
        return buckets
    }

    fun uid(prefix: String = "id"): String {
        val t = System.currentTimeMillis().toString(36)
        // Random part is the first five base-36 digits of a number below 1e12, fewer if the number
        // is small.
        val r = (Math.random() * 1e12).toLong().toString(36).take(5)
        return "${prefix}_$t$r"
    }

    /**
     * Longer patterns come first because parse accepts a matching prefix, and a date-only pattern
     * would drop the time.
     */
    private val dateFormats = listOf(
        "yyyy/MM/dd HH:mm:ss",
        "yyyy/MM/dd HH:mm",
        "yyyy/MM/dd",
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd HH:mm",
        "yyyy-MM-dd",
    )
}
