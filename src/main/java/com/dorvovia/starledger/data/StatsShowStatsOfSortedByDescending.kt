/*
 * Sorts Stats.CostSlice items by amount, largest first, because b is compared against a.
 */
package com.dorvovia.starledger.data

class StatsShowStatsOfSortedByDescending<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues((b as Stats.CostSlice).amount, (a as Stats.CostSlice).amount)
    }
}
