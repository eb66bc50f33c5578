/*
 * Defines fixed option lists for merchandise and show-expense records, each pairing a stored key
 * with a Chinese display label. The lookup maps at the end are built from these lists when the
 * object initializes, so adding an entry to a list makes its key resolvable there too. The two
 * fallback options reuse the "other" category and the "owned" status from their lists.
 */
package com.dorvovia.starledger.data

object Dict {
    const val SCHEMA_VERSION = 1
    const val APP_TAG = "star-ledger"

    data class Option(val key: String, val label: String)

    val MERCH_CATEGORIES = listOf(
        Option("album", "专辑 / 音源"),
        Option("photobook", "写真 / 杂志"),
        Option("photocard", "小卡 / 海报"),
        Option("lightstick", "应援物 / 灯牌"),
        Option("banner", "手幅 / 应援布"),
        Option("acrylic", "亚克力 / 徽章"),
        Option("clothes", "服饰 / 配件"),
        Option("figure", "玩偶 / 摆件"),
        Option("other", "其他"),
    )

    /**
     * Unlike categories and statuses, channels are bare labels with no separate key.
     */
    val MERCH_CHANNELS = listOf(
        "官方商城", "官方周边店", "团购 / 代购", "二手平台", "线下现场", "其他",
    )

    val MERCH_STATUS = listOf(
        Option("owned", "已到手"),
        Option("ordered", "在路上"),
        Option("sold", "已转出"),
    )

    val SHOW_COST_FIELDS = listOf(
        Option("ticketCost", "门票"),
        Option("travelCost", "交通"),
        Option("hotelCost", "住宿"),
        Option("mealCost", "餐饮"),
        Option("otherCost", "其他"),
    )

    /**
     * bucket 对应 SHOW_COST_FIELDS 中的 key.
     * layout 取值: "travel" / "hotel" / "meal" / "local" / "simple" (默认).
     */
    data class ExpenseType(
        val key: String,
        val label: String,
        val bucket: String,
        val hint: String,
        val layout: String = "simple",
    )
    /**
     * Several types can share one bucket: flight, train and car all map to travelCost.
     */
    val SHOW_EXPENSE_TYPES = listOf(
        ExpenseType("flight", "机票", "travelCost", "航班号、出发到达", "travel"),
        ExpenseType("train", "高铁 / 动车", "travelCost", "车次、出发到达", "travel"),
        ExpenseType("car", "打车 / 自驾", "travelCost", "市内一个地点即可", "local"),
        ExpenseType("hotel", "酒店", "hotelCost", "酒店名、住几晚", "hotel"),
        ExpenseType("meal", "餐饮", "mealCost", "看演出那几天的饭钱", "meal"),
        ExpenseType("other", "其他", "otherCost", "应援、寄存等杂项", "simple"),
    )

    /**
     * associate and associateBy keep the last entry for a repeated key, so keys within each list
     * must stay unique.
     */
    val CATEGORY_LABEL: Map<String, String> = MERCH_CATEGORIES.associate { it.key to it.label }
    val STATUS_LABEL: Map<String, String> = MERCH_STATUS.associate { it.key to it.label }
    val EXPENSE_TYPE_MAP: Map<String, ExpenseType> = SHOW_EXPENSE_TYPES.associateBy { it.key }

    val CATEGORY_FALLBACK = Option("other", "其他")
    val STATUS_FALLBACK = Option("owned", "已到手")
}
