/*
 * Sorts Stats.CostSlice items by amount, largest first, because b is compared against a.
 */
package com.dorvovia.starledger.data

class StatsShowStatsOfSortedByDescending : Comparator<Stats.CostSlice> {
    override fun compare(a: Stats.CostSlice, b: Stats.CostSlice): Int {
        return compareValues(b.amount, a.amount)
    }
}
