/*
 * Wraps another comparator and breaks its ties by merchItems, so Stats.StarActivity items with
 * more merch come first.
 */
package com.dorvovia.starledger.data

class StatsStarActivityThenByMerchItemsDescending(private val previousComparator: Comparator<Stats.StarActivity>) :
    Comparator<Stats.StarActivity> {
    override fun compare(a: Stats.StarActivity, b: Stats.StarActivity): Int {
        val previousCompare = previousComparator.compare(a, b)
        // Example: equal showCount gives 0, so merchItems 7 sorts ahead of 3.
        return if (previousCompare != 0) previousCompare else compareValues(b.merchItems, a.merchItems)
    }
}
