/*
 * Computes read-only aggregates over the merch, show and star lists held by a LedgerStore:
 * filtered and sorted lists, per-scope totals and breakdowns, a cross-star overview, the latest
 * entries, per-star activity within a date window, and this month's spending columns. Each public
 * method reads the store's `.value` snapshots when it is called and keeps no state, so results
 * follow whatever the store holds at that moment. merchStats and showStats narrow by star through
 * listMerch and listShows, then pass the result to merchStatsOf and showStatsOf, which also accept
 * any list a caller builds. Money totals go through the private sum helper, and dates are handled
 * as strings, compared by prefix or through Format.monthKey.
 */
package com.dorvovia.starledger.data

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * 统计聚合：基于 LedgerStore 当前快照，计算周边、演出、明星维度的汇总与分布。
 */
class Stats(private val store: LedgerStore) {

    /**
     * Totals in this class use this helper, so Format.round2 is applied once to each list's sum
     * rather than to each item.
     */
    private fun sum(list: List<Double>): Double = Format.round2(list.sum())

    // ---------- 周边 ----------

    fun listMerch(
        starId: String? = null,
        category: String? = null,
        status: String? = null,
        year: String? = null,
        keyword: String? = null,
        month: String? = null,
        starIds: Set<String>? = null
    ): List<Merch> {
        // Each filter narrows the previous result in turn; a null or blank argument skips its
        // filter, and "all" also skips the category, status and year filters.
        var list = store.merch.value
        if (!starId.isNullOrBlank()) list = list.filter { it.starId == starId }
        // If both starId and starIds are given, both filters apply, so an item must equal starId
        // and also be in the set; an empty set applies no filter.
        if (!starIds.isNullOrEmpty()) list = list.filter { starIds.contains(it.starId) }
        if (!category.isNullOrBlank() && category != "all") list = list.filter { it.category == category }
        if (!status.isNullOrBlank() && status != "all") list = list.filter { it.status == status }
        // year is parsed with toIntOrNull, so a non-numeric year becomes null and then matches
        // only items whose buyDate prefix also fails to parse.
        if (!year.isNullOrBlank() && year != "all") list = list.filter { yearOf(it.buyDate) == year.toIntOrNull() }
        if (!month.isNullOrBlank()) list = list.filter { Format.monthKey(it.buyDate) == month }
        // The keyword match is a case-insensitive substring test over name, starName and note,
        // using lowercase() in the default locale.
        if (!keyword.isNullOrBlank()) {
            val kw = keyword.lowercase()
            list = list.filter {
                it.name.lowercase().contains(kw) ||
                    it.starName.lowercase().contains(kw) ||
                    it.note.lowercase().contains(kw)
            }
        }
        // Sorts newest first by buyDate parsed as a day; an item whose date cannot be parsed is
        // ordered by its createdAt instead.
        return list.sortedByDescending { dateTs(it.buyDate, it.createdAt) }
    }

    fun merchStats(starId: String? = null): MerchStats {
        // Only the star filter applies here; every other listMerch filter keeps its default.
        val scope = listMerch(starId)
        return merchStatsOf(scope)
    }

    fun merchStatsOf(list: List<Merch>): MerchStats {
        // Only status "sold" is excluded, so any other status, including an unrecognised one,
        // counts toward ownedAmount.
        val ownedOnly = list.filter { it.status != "sold" }
        val amount = sum(list.map { it.amount })
        val ownedAmount = sum(ownedOnly.map { it.amount })
        val items = list.size
        // Each item counts as at least one piece: qty values 3, 0 and 2 give 3 + 1 + 2 = 6 pieces.
        val pieces = list.sumOf { maxOf(it.qty, 1) }
        // Each group's key is replaced by its display label, and a category missing from
        // Dict.CATEGORY_LABEL gets the shared fallback label.
        val byCategory = Format.groupSumBy(list, keyFn = { it.category }, amountFn = { it.amount })
            .map { (k, a, c) -> Triple(Dict.CATEGORY_LABEL[k] ?: Dict.CATEGORY_FALLBACK.label, a, c) }
        // A status missing from Dict.STATUS_LABEL gets an empty label.
        val byStatus = Format.groupSumBy(list, keyFn = { it.status }, amountFn = { it.amount })
            .map { (k, a, c) -> Triple(Dict.STATUS_LABEL[k] ?: "", a, c) }
        // Each buy date is paired with its amount, and Format.recentMonths does the bucketing.
        val trend = Format.recentMonths(list.map { it.buyDate to it.amount })
        return MerchStats(amount, ownedAmount, items, pieces, byCategory, byStatus, trend)
    }

    /**
     * amount covers every item while ownedAmount leaves out sold ones; each byCategory and
     * byStatus triple holds a label, a summed amount and a count.
     */
    data class MerchStats(
        val amount: Double,
        val ownedAmount: Double,
        val items: Int,
        val pieces: Int,
        val byCategory: List<Triple<String, Double, Int>>,
        val byStatus: List<Triple<String, Double, Int>>,
        val trend: List<MonthBucket>
    )

    // ---------- 演出 ----------

    fun listShows(
        starId: String? = null,
        year: String? = null,
        keyword: String? = null,
        month: String? = null,
        starIds: Set<String>? = null
    ): List<Show> {
        /**
         * Uses the same chained filtering as listMerch, without category or status, and the
         * keyword is matched against title, city and starName.
         */
        var list = store.shows.value
        if (!starId.isNullOrBlank()) list = list.filter { it.starId == starId }
        if (!starIds.isNullOrEmpty()) list = list.filter { starIds.contains(it.starId) }
        if (!year.isNullOrBlank() && year != "all") list = list.filter { yearOf(it.date) == year.toIntOrNull() }
        if (!month.isNullOrBlank()) list = list.filter { Format.monthKey(it.date) == month }
        if (!keyword.isNullOrBlank()) {
            val kw = keyword.lowercase()
            list = list.filter {
                it.title.lowercase().contains(kw) || it.city.lowercase().contains(kw) || it.starName.lowercase().contains(kw)
            }
        }
        return list.sortedByDescending { dateTs(it.date, it.createdAt) }
    }

    fun showStats(starId: String? = null): ShowStats {
        val scope = listShows(starId)
        return showStatsOf(scope)
    }

    fun showStatsOf(list: List<Show>): ShowStats {
        val amount = sum(list.map { it.amount })
        val count = list.size
        // Each key names a Show cost field that field() reads, paired with its display label; the
        // finished breakdown is sorted by amount, highest first.
        val costKeys = listOf("ticketCost" to "门票", "travelCost" to "交通", "hotelCost" to "住宿", "mealCost" to "餐饮", "otherCost" to "其他")
        val costBreakdown = costKeys.map { (key, label) ->
            val a = sum(list.map { field(key, it) })
            // percent is the slice's share of the summed show amounts, truncated by toInt: 333.33
            // of 1000 gives 33, so the five percents can total less than 100.
            CostSlice(key, label, a, if (amount > 0) (100 * (a / amount)).toInt() else 0)
        }.sortedByDescending { it.amount }
        // avg and max fall back to 0.0 for an empty list; max is taken from the raw amounts
        // without round2.
        val avg = if (count > 0) Format.round2(amount / count) else 0.0
        val max = if (count > 0) list.maxOf { it.amount } else 0.0
        val byCity = Format.groupSumBy(list, keyFn = { it.city }, amountFn = { it.amount })
        val trend = Format.recentMonths(list.map { it.date to it.amount })
        return ShowStats(amount, count, avg, max, costBreakdown, byCity, trend)
    }

    /**
     * Maps a cost key to its Show field; any other key yields 0.0, so a misspelled key produces a
     * zero slice without any error.
     */
    private fun field(key: String, s: Show): Double = when (key) {
        "ticketCost" -> s.ticketCost
        "travelCost" -> s.travelCost
        "hotelCost" -> s.hotelCost
        "mealCost" -> s.mealCost
        "otherCost" -> s.otherCost
        else -> 0.0
    }

    data class ShowStats(
        val amount: Double,
        val count: Int,
        val avg: Double,
        val maxAmount: Double,
        val costBreakdown: List<CostSlice>,
        val byCity: List<Triple<String, Double, Int>>,
        val trend: List<MonthBucket>
    )

    /**
     * One cost category in ShowStats; percent is an integer share of the scope's total show
     * amount.
     */
    data class CostSlice(val key: String, val label: String, val amount: Double, val percent: Int)

    // ---------- 总览 ----------

    fun overview(): Overview {
        /**
         * The three lists are read once, and everything below works only on these local snapshots.
         */
        val m = store.merch.value
        val s = store.shows.value
        val stars = store.stars.value

        val merchAmount = sum(m.map { it.amount })
        val showAmount = sum(s.map { it.amount })
        /**
         * round2 is applied again after the two separately summed parts are added.
         */
        val totalAmount = Format.round2(merchAmount + showAmount)

        /**
         * The no-argument monthKey is compared with the key of each record's date, so only records
         * in the current month are counted.
         */
        val thisMonth = Format.monthKey()
        val monthMerch = m.filter { Format.monthKey(it.buyDate) == thisMonth }
        val monthShow = s.filter { Format.monthKey(it.date) == thisMonth }
        val monthAmount = Format.round2(sum(monthMerch.map { it.amount }) + sum(monthShow.map { it.amount }))

        // 日历上一月
        val cal = Calendar.getInstance().apply { add(Calendar.MONTH, -1) }
        /**
         * Calendar.add rolls the year over, so in January this gives December of the previous
         * year.
         */
        val lastMonth = Format.monthKey(cal.time)
        val lastMonthAmount = Format.round2(
            sum(m.filter { Format.monthKey(it.buyDate) == lastMonth }.map { it.amount }) +
                sum(s.filter { Format.monthKey(it.date) == lastMonth }.map { it.amount })
        )

        // 记账起点：最早一笔账目所在月份（无数据则用当前月）
        val earliest = (m.map { it.buyDate } + s.map { it.date })
            .filter { it.length >= 7 }
            .minOrNull()
        val sinceLabel = earliest?.take(7)?.replace("-", ".") ?: thisMonth.replace("-", ".")

        /**
         * If two stars share a starId, associateBy keeps the last one.
         */
        val starMeta = stars.associateBy { it.starId }

        // 按 starId 汇总（含无账目但已收录在明星列表里的 star）
        val starIds = (m.map { it.starId }.filter { it.isNotEmpty() } +
            s.map { it.starId }.filter { it.isNotEmpty() } +
            stars.map { it.starId }).toSet()

        /**
         * For each id both lists are scanned again, so the cost grows with the number of ids times
         * the number of records.
         */
        val byStar = starIds.map { sid ->
            val merchOf = m.filter { it.starId == sid }
            val showOf = s.filter { it.starId == sid }
            val ma = sum(merchOf.map { it.amount })
            val sa = sum(showOf.map { it.amount })
            val meta = starMeta[sid]
            // 称呼优先级：明星列表名 → 任一账目快照 starName → 「未知明星」
            val fromRecord = merchOf.firstOrNull()?.starName?.ifBlank { null } ?: showOf.firstOrNull()?.starName ?: ""
            // A blank list name counts as missing, and so does a blank starName on the first merch
            // item, which lets the first show's starName be consulted.
            val displayName = meta?.name?.takeIf { it.isNotBlank() } ?: fromRecord.ifBlank { "未知明星" }
            val starTotal = Format.round2(ma + sa)
            // Uses the unrounded star total and truncates: 250 of 1000 gives 25, and a star with
            // no spending gets 0.
            val percent = if (totalAmount > 0) (100 * ((ma + sa) / totalAmount)).toInt() else 0
            StarShare(
                starId = sid,
                name = displayName,
                followed = meta != null,
                merchAmount = ma,
                showAmount = sa,
                totalAmount = starTotal,
                percent = percent
            )
        }.sortedByDescending { it.totalAmount }

        /**
         * Merch and show amounts are combined into one monthly trend.
         */
        val trend = Format.recentMonths(m.map { it.buyDate to it.amount } + s.map { it.date to it.amount })

        return Overview(
            starCount = stars.size,
            merchAmount = merchAmount,
            showAmount = showAmount,
            totalAmount = totalAmount,
            merchItems = m.size,
            merchPieces = m.sumOf { maxOf(it.qty, 1) },
            showCount = s.size,
            monthAmount = monthAmount,
            lastMonthAmount = lastMonthAmount,
            sinceLabel = sinceLabel,
            monthLabel = Format.monthLabel(thisMonth),
            monthItems = monthMerch.size + monthShow.size,
            avgShowCost = if (s.isNotEmpty()) Format.round2(showAmount / s.size) else 0.0,
            byStar = byStar,
            trend = trend
        )
    }

    data class Overview(
        val starCount: Int,
        val merchAmount: Double,
        val showAmount: Double,
        val totalAmount: Double,
        val merchItems: Int,
        val merchPieces: Int,
        val showCount: Int,
        val monthAmount: Double,
        val lastMonthAmount: Double,
        val sinceLabel: String,
        val monthLabel: String,
        val monthItems: Int,
        val avgShowCost: Double,
        val byStar: List<StarShare>,
        val trend: List<MonthBucket>
    )

    // ---------- 最近记录 ----------

    fun recentEntries(n: Int = 3): List<RecentEntry> {
        /**
         * Merch and shows are mapped into one RecentEntry shape; a blank title gets a fallback,
         * and sub joins only the non-blank parts with " · ".
         */
        val merch = store.merch.value.map {
            RecentEntry(
                id = it.id,
                isShow = false,
                title = it.name.ifBlank { "未命名周边" },
                sub = listOf("周边", it.categoryLabel, it.starName).filter { s -> s.isNotBlank() }.joinToString(" · "),
                amount = it.amount,
                date = it.buyDate
            )
        }
        val shows = store.shows.value.map {
            RecentEntry(
                id = it.id,
                isShow = true,
                title = it.title.ifBlank { "未命名演出" },
                sub = listOf("演出", it.city, it.starName).filter { s -> s.isNotBlank() }.joinToString(" · "),
                amount = it.amount,
                date = it.date
            )
        }
        // 最近 = 按发生日期新→旧，同日演出记录优先。
        return (merch + shows).sortedWith(compareByDescending<RecentEntry> { it.date }.thenByDescending { it.isShow }).take(n)
    }

    data class RecentEntry(
        val id: String,
        val isShow: Boolean,
        val title: String,
        val sub: String,
        val amount: Double,
        val date: String
    )

    // ---------- 明星活跃度（本人账目实时聚合）----------

    /**
     * 某时间窗内的明星活跃度：按 starId 汇总周边件数 + 演出场次。
     * 默认按场次降序。
     *
     * @param from 起始日期（含），null 或空白表示不限。
     * @param to   结束日期（含），null 或空白表示不限。
     */
    fun starActivity(from: String? = null, to: String? = null): List<StarActivity> {
        /**
         * A blank bound becomes null, which means that side of the window is open.
         */
        val f = from?.takeIf { it.isNotBlank() }
        val t = to?.takeIf { it.isNotBlank() }

        /**
         * within compares the first ten characters of each date as strings, so the bounds must use
         * the same yyyy-MM-dd shape to compare correctly.
         */
        val merch = store.merch.value.filter { within(f, t, it.buyDate) }
        val shows = store.shows.value.filter { within(f, t, it.date) }
        val stars = store.stars.value
        val starMap = stars.associateBy { it.starId }

        // 未绑定明星的记录 starId 为空串，空串同样作为一个键参与汇总。
        val ids = (merch.map { it.starId } + shows.map { it.starId } + stars.map { it.starId }).toSet()

        return ids.map { sid ->
            val m = merch.filter { it.starId == sid }
            val s = shows.filter { it.starId == sid }
            val meta = starMap[sid]
            // Blank names are skipped at every step; an empty starId, which marks unbound records,
            // gets its own fallback label that differs from the one for an unmatched id.
            val name = meta?.name?.takeIf { it.isNotBlank() }
                ?: m.firstOrNull()?.starName?.takeIf { it.isNotBlank() }
                ?: s.firstOrNull()?.starName?.takeIf { it.isNotBlank() }
                ?: if (sid.isBlank()) "未指定明星" else "未知明星"
            StarActivity(
                starId = sid,
                name = name,
                showCount = s.size,
                merchItems = m.size,
                merchPieces = m.sumOf { a -> maxOf(a.qty, 1) },
                amount = sum(m.map { it.amount } + s.map { it.amount })
            )
        }
            .filter { it.showCount > 0 || it.merchItems > 0 }
            .sortedWith(compareByDescending<StarActivity> { it.showCount }
                .thenByDescending { it.merchItems }
                .thenByDescending { it.amount })
    }

    private fun within(from: String?, to: String?, date: String): Boolean {
        val d = date.take(10)
        // A date shorter than ten characters, such as a bare year-month, is rejected even when
        // both bounds are open; the comparisons include both bounds.
        if (d.length != 10) return false
        if (from != null && d < from) return false
        if (to != null && d > to) return false
        return true
    }

    data class StarActivity(
        val starId: String,
        val name: String,
        val showCount: Int,
        val merchItems: Int,
        val merchPieces: Int,
        val amount: Double
    )

    // ---------- 本月构成 ----------

    /**
     * 本月构成：周边 + 演出各花销项 → 金额立柱。仅返回金额大于 0 的项，金额最高的那项 ratio=1。
     * 标签即最终显示文字（如「周边」「门票」），覆盖周边与演出花销，不混淆来源。
     */
    fun monthBreakdown(): List<BreakdownSlice> {
        val thisMonth = Format.monthKey()
        val monthMerch = store.merch.value.filter { Format.monthKey(it.buyDate) == thisMonth }
        val monthShow = store.shows.value.filter { Format.monthKey(it.date) == thisMonth }
        /**
         * Returns early when there are no records in the current month.
         */
        if (monthMerch.isEmpty() && monthShow.isEmpty()) return emptyList()

        val total = Format.round2(monthMerch.sumOf { it.amount } + monthShow.sumOf { it.amount })
        /**
         * Returns an empty list when the month's total is zero or negative.
         */
        if (total <= 0) return emptyList()

        /**
         * The linked map keeps the column order; the last bucket is the total minus merch and the
         * four named show costs, so it covers otherCost and any part of a show amount not split
         * into fields, and filterValues drops zero or negative buckets.
         */
        val buckets = linkedMapOf(
            "周边" to sum(monthMerch.map { it.amount }),
            "门票" to sum(monthShow.map { field("ticketCost", it) }),
            "交通" to sum(monthShow.map { field("travelCost", it) }),
            "住宿" to sum(monthShow.map { field("hotelCost", it) }),
            "餐饮" to sum(monthShow.map { field("mealCost", it) }),
            "其他" to Format.round2(
                total -
                    sum(monthMerch.map { it.amount }) -
                    sum(monthShow.map { field("ticketCost", it) }) -
                    sum(monthShow.map { field("travelCost", it) }) -
                    sum(monthShow.map { field("hotelCost", it) }) -
                    sum(monthShow.map { field("mealCost", it) })
            )
        ).filterValues { it > 0 }
        if (buckets.isEmpty()) return emptyList()

        /**
         * Each ratio is the bucket's amount divided by the largest: amounts 500, 200 and 10 give
         * 1.0, 0.4 and 0.02, and the last is raised to the 0.06 floor.
         */
        val max = buckets.values.maxOf { it }
        return buckets.map { (label, amt) ->
            BreakdownSlice(label, amt, (amt / max).toFloat().coerceIn(0.06f, 1f))
        }
    }

    data class BreakdownSlice(val label: String, val amount: Double, val ratio: Float)

    // ---------- 工具 ----------

    private fun yearOf(dateStr: String): Int? = dateStr.take(4).toIntOrNull()

    /** 日期时间戳：尝试解析日期，失败或非正时用 createdAt。 */
    private fun dateTs(dateStr: String, createdAt: Long): Long {
        return try {
            // A new formatter is built on each call and parses the leading yyyy-MM-dd in the
            // default time zone; a blank or malformed string throws, and createdAt is used
            // instead.
            val f = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            f.parse(dateStr)?.time ?: createdAt
        } catch (_: Exception) {
            createdAt
        }.takeIf { it > 0 } ?: createdAt
    }
}
