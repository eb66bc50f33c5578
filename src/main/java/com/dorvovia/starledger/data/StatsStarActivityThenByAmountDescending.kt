/*
 * Wraps another comparator and breaks its ties by amount, so Stats.StarActivity items with larger
 * amounts come first.
 */
package com.dorvovia.starledger.data

class StatsStarActivityThenByAmountDescending<T>(private val previousComparator: Comparator<Any?>) :
    Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val previousCompare = previousComparator.compare(a, b)
        // Amount decides only when the wrapped comparator returns 0, making it the last key.
        return if (previousCompare != 0) previousCompare else compareValues((b as Stats.StarActivity).amount, (a as Stats.StarActivity).amount)
    }
}
