/*
 * Lists the app's screens as one sealed set, so a `when` over `Screen` can cover every case; the
 * object screens carry no data, while the data-class screens carry the values they open with.
 */
package com.dorvovia.starledger.ui

import com.dorvovia.starledger.data.AiProxyClient
import com.dorvovia.starledger.data.ShowExpense

internal sealed class Screen {
    data object Home : Screen()
    /**
     * With all defaults, the form has no edit id, an empty star id and no prefilled fields.
     */
    data class MerchForm(
        val editId: String? = null,
        val starId: String = "",
        val initialFields: Map<String, String> = emptyMap()
    ) : Screen()
    data object Merch : Screen()
    data class Detail(val filter: DetailFilter) : Screen()
    /**
     * Besides the fields `MerchForm` has, this can also start with prefilled expenses and
     * suggested occurrences.
     */
    data class ShowForm(
        val editId: String? = null,
        val starId: String = "",
        val initialFields: Map<String, String> = emptyMap(),
        val initialExpenses: List<ShowExpense> = emptyList(),
        val initialOccurrences: List<AiProxyClient.SuggestOccurrence> = emptyList()
    ) : Screen()
    data object Show : Screen()
    data class RecordDetail(val kind: RecordKind, val id: String) : Screen()
    data object StarList : Screen()
    data object Profile : Screen()
    data object Theme : Screen()
}
