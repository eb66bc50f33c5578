/*
 * Adds an amount tie-break after another comparator, ordering Stats.RecentEntry items by larger
 * amount first.
 */
package com.dorvovia.starledger.data

class StatsRecentEntriesThenByDescending<T>(private val previousComparator: Comparator<Any?>) :
    Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val previousCompare = previousComparator.compare(a, b)
        // Amount is consulted only on a tie: with equal dates, amounts 50 and 20 put 50 first.
        return if (previousCompare != 0) previousCompare else compareValues((b as Stats.RecentEntry).amount, (a as Stats.RecentEntry).amount)
    }
}
