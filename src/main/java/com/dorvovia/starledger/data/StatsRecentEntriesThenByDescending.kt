/*
 * Adds an amount tie-break after another comparator, ordering Stats.RecentEntry items by larger
 * amount first.
 */
package com.dorvovia.starledger.data

class StatsRecentEntriesThenByDescending(private val previousComparator: Comparator<Stats.RecentEntry>) :
    Comparator<Stats.RecentEntry> {
    override fun compare(a: Stats.RecentEntry, b: Stats.RecentEntry): Int {
        val previousCompare = previousComparator.compare(a, b)
        // Amount is consulted only on a tie: with equal dates, amounts 50 and 20 put 50 first.
        return if (previousCompare != 0) previousCompare else compareValues(b.amount, a.amount)
    }
}
