/*
 * Sorts Stats.StarActivity items by showCount, highest first; elements of any other type fail the
 * cast.
 */
package com.dorvovia.starledger.data

class StatsStarActivityCompareByDescending<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues((b as Stats.StarActivity).showCount, (a as Stats.StarActivity).showCount)
    }
}
