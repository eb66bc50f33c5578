/*
 * Sorts StarShare items by totalAmount, largest first, because b is compared against a.
 */
package com.dorvovia.starledger.data

class StatsOverviewSortedByDescending<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues((b as StarShare).totalAmount, (a as StarShare).totalAmount)
    }
}
