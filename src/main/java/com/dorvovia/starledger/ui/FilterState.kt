/*
 * Immutable filter selection with derived counts and a Compose Saver, so it can be saved and
 * restored with UI state. Changes produce new instances through copy, and restoring falls back to
 * a default for any missing or mistyped slot.
 */
package com.dorvovia.starledger.ui

import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver

data class FilterState(
    val starIds: Set<String> = emptySet(),
    val category: String = "all",
    val status: String = "all",
    val year: String = "all",
    val keyword: String = "",
) {
    /**
     * Counts narrowed dimensions, not selected items: three stars plus a non-"all" year gives 2,
     * and the keyword never counts.
     */
    val activeCount: Int get() =
        (if (starIds.isNotEmpty()) 1 else 0) +
            (if (category != "all") 1 else 0) +
            (if (status != "all") 1 else 0) +
            (if (year != "all") 1 else 0)

    /**
     * Blank keywords count as empty, so whitespace alone leaves the state empty.
     */
    val isEmpty: Boolean get() = activeCount == 0 && keyword.isBlank()

    /**
     * Toggles membership: an absent id is added and a present one is removed.
     */
    fun withStar(id: String) = copy(
        starIds = if (id in starIds) starIds - id else starIds + id,
    )

    companion object {
        // Slots are positional, and save and restore must keep the same order; starIds is stored
        // as an ArrayList.
        val Saver: Saver<FilterState, Any> = listSaver(
            save = {
                listOf(
                    ArrayList(it.starIds),
                    it.category,
                    it.status,
                    it.year,
                    it.keyword,
                )
            },
            restore = {
                FilterState(
                    starIds = (it.getOrNull(0) as? List<*>)?.filterIsInstance<String>()?.toSet() ?: emptySet(),
                    category = it.getOrNull(1) as? String ?: "all",
                    status = it.getOrNull(2) as? String ?: "all",
                    year = it.getOrNull(3) as? String ?: "all",
                    keyword = it.getOrNull(4) as? String ?: "",
                )
            }
        )
    }

}
