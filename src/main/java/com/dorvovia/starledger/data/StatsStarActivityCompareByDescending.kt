/*
 * Sorts Stats.StarActivity items by showCount, highest first.
 */
package com.dorvovia.starledger.data

class StatsStarActivityCompareByDescending : Comparator<Stats.StarActivity> {
    override fun compare(a: Stats.StarActivity, b: Stats.StarActivity): Int {
        return compareValues(b.showCount, a.showCount)
    }
}
