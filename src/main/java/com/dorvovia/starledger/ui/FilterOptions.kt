/*
 * Groups four FilterOption lists, each empty by default, and resolves a key to its label by a
 * linear scan of the matching list.
 */
package com.dorvovia.starledger.ui

data class FilterOptions(
    val stars: List<FilterOption> = emptyList(),
    val categories: List<FilterOption> = emptyList(),
    val statuses: List<FilterOption> = emptyList(),
    val years: List<FilterOption> = emptyList(),
) {
    /**
     * Yields the first matching option's label; an unknown key gives null, and a duplicate key
     * resolves to the earlier entry.
     */
    fun starLabel(key: String) = stars.firstOrNull { it.key == key }?.label
    fun categoryLabel(key: String) = categories.firstOrNull { it.key == key }?.label
    fun statusLabel(key: String) = statuses.firstOrNull { it.key == key }?.label
    fun yearLabel(key: String) = years.firstOrNull { it.key == key }?.label
}
