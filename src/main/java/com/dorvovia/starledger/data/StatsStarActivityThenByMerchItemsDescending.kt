/*
 * Wraps another comparator and breaks its ties by merchItems, so Stats.StarActivity items with
 * more merch come first.
 */
package com.dorvovia.starledger.data

class StatsStarActivityThenByMerchItemsDescending<T>(private val previousComparator: Comparator<Any?>) :
    Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val previousCompare = previousComparator.compare(a, b)
        // Example: equal showCount gives 0, so merchItems 7 sorts ahead of 3.
        return if (previousCompare != 0) previousCompare else compareValues((b as Stats.StarActivity).merchItems, (a as Stats.StarActivity).merchItems)
    }
}
