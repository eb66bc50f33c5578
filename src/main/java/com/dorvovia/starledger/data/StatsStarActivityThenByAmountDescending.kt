/*
 * Wraps another comparator and breaks its ties by amount, so Stats.StarActivity items with larger
 * amounts come first.
 */
package com.dorvovia.starledger.data

class StatsStarActivityThenByAmountDescending(private val previousComparator: Comparator<Stats.StarActivity>) :
    Comparator<Stats.StarActivity> {
    override fun compare(a: Stats.StarActivity, b: Stats.StarActivity): Int {
        val previousCompare = previousComparator.compare(a, b)
        // Amount decides only when the wrapped comparator returns 0, making it the last key.
        return if (previousCompare != 0) previousCompare else compareValues(b.amount, a.amount)
    }
}
