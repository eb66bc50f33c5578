/*
 * Sorts Stats.RecentEntry items newest first, because b's date is compared against a's.
 */
package com.dorvovia.starledger.data

class StatsRecentEntriesCompareByDescending : Comparator<Stats.RecentEntry> {
    override fun compare(a: Stats.RecentEntry, b: Stats.RecentEntry): Int {
        return compareValues(b.date, a.date)
    }
}
