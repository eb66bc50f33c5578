/*
 * Sorts StarShare items by totalAmount, largest first, because b is compared against a.
 */
package com.dorvovia.starledger.data

class StatsOverviewSortedByDescending : Comparator<StarShare> {
    override fun compare(a: StarShare, b: StarShare): Int {
        return compareValues(b.totalAmount, a.totalAmount)
    }
}
