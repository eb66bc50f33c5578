/*
 * Sorts Stats.RecentEntry items newest first, because b's date is compared against a's.
 */
package com.dorvovia.starledger.data

class StatsRecentEntriesCompareByDescending<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues((b as Stats.RecentEntry).date, (a as Stats.RecentEntry).date)
    }
}
