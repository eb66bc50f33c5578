/*
 * Suggests up to three autocomplete values for one input field, drawn from the user's own recent
 * records in the store. candidates picks the record list by kind and reads the named field from
 * the newest 20 records. It drops blank or unmapped values, then ranks the distinct values by how
 * often they occur. It reads the store's current values on each call and keeps no state of its
 * own.
 */
package com.dorvovia.starledger.data

/**
 * AI 采集联想：每个输入框给出可点的补全候选。
 *
 * 来源是用户自己的历史记录（LedgerStore 里按字段取值），
 * 取最近 20 条、按出现频次排序、刨去空与重复，给出前 3 个候选。
 */
object AiExperience {

    /**
     * Only the 20 newest records by createdAt are counted, so a value used often long ago but not
     * among these gives no suggestion.
     */
    private const val WINDOW = 20
    /**
     * Cap on the returned list; fewer come back when the window holds fewer distinct values.
     */
    private const val MAX_CANDIDATES = 3

    /** 一个候选：value 是原值，label 给人看。 */
    data class Candidate(val value: String, val label: String = value)

    /**
     * 计算某个字段的补全候选。
     * kind = "show"（追星记录）或 "merch"（周边），field = 字段名。
     * 返回频次最高的前 [MAX_CANDIDATES] 个候选。
     */
    fun candidates(store: LedgerStore, kind: String, field: String): List<Candidate> {
        /**
         * An unknown kind or field gives an empty list. A merch category only counts when
         * Dict.CATEGORY_LABEL has its key. Ranking counts equal values; the stable sort keeps ties
         * in first-seen order, which is newest first. Example: values A,B,A,C,B,A give counts
         * 3,2,1 and return A,B,C.
         */
        val recent: List<Candidate> = when (kind) {
            "show" -> store.shows.value
                .sortedByDescending { it.createdAt }
                .take(WINDOW)
                .mapNotNull { rec ->
                    when (field) {
                        "city"     -> rec.city.takeIf { it.isNotBlank() }?.let { Candidate(it) }
                        "venue"    -> rec.venue.takeIf { it.isNotBlank() }?.let { Candidate(it) }
                        "starName" -> rec.starName.takeIf { it.isNotBlank() }?.let { Candidate(it) }
                        "title"    -> rec.title.takeIf { it.isNotBlank() }?.let { Candidate(it) }
                        "seat"     -> rec.seat.takeIf { it.isNotBlank() }?.let { Candidate(it) }
                        else       -> null
                    }
                }
            "merch" -> store.merch.value
                .sortedByDescending { it.createdAt }
                .take(WINDOW)
                .mapNotNull { rec ->
                    when (field) {
                        // 品类按"原值"聚合：value = 品类原键，label = 中文展示
                        "category" -> Dict.CATEGORY_LABEL[rec.category]
                            ?.let { Candidate(rec.category, it) }
                        "channel"  -> rec.channel.takeIf { it.isNotBlank() }?.let { Candidate(it) }
                        "name"     -> rec.name.takeIf { it.isNotBlank() }?.let { Candidate(it) }
                        else       -> null
                    }
                }
            else -> emptyList()
        }
        // 频次排序（value 完全相同才合并），每个 value 取第一次出现的候选
        return recent
            .groupingBy { it.value }
            .eachCount()
            .entries
            .sortedByDescending { it.value }
            .mapNotNull { entry -> recent.firstOrNull { it.value == entry.key } }
            .take(MAX_CANDIDATES)
    }
}
