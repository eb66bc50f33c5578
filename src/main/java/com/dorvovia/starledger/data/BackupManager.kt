/*
 * Turns the ledger held by LedgerStore into a versioned JSON payload, optionally zipped together
 * with the image files under the app's images directory, and restores such backups. Import has two
 * steps. prepareImport looks at the first bytes to tell a zip from plain text, pulls out
 * ledger.json and the images/ entries, then runs parseImport to check the JSON and its version.
 * applyImport then parses the raw JSON leniently into Star, Merch and Show models, replaces or
 * merges them with the store's current lists, writes images through ImageStore, and hands
 * everything to store.replaceAll. Warnings from each stage are reported in ImportResult, whose
 * counts also feed summary.
 */
package com.dorvovia.starledger.data

import android.content.Context
import android.net.Uri
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * 备份 / 迁移。导出 {version, app, stars, merch, shows, user}；
 * 导入可全量替换或与现有数据合并（取较新一份），并校验版本。
 *
 * **备份格式**：`.zip` —— 内含 `ledger.json`（数据）+ `images/` 下的图片文件。
 * 纯 `.json` 文本同样可以导入。
 */
class BackupManager(
    private val context: Context,
    private val store: LedgerStore,
) {
    // encodeDefaults：默认值也写入
    private val json = Json {
        // ignoreUnknownKeys lets backups that carry extra fields still parse, and isLenient
        // accepts looser JSON syntax on import.
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
    }

    // ---------------- 导出 ----------------

    fun exportText(): String {
        // Takes a snapshot of the store's current values at call time; version 1 is the only
        // version parseImport accepts, so changing it here requires changing the check there as
        // well.
        val payload = LedgerStore.Persisted(
            version = Dict.SCHEMA_VERSION,
            app = Dict.APP_TAG,
            stars = store.stars.value,
            merch = store.merch.value,
            shows = store.shows.value,
            user = store.user.value,
        )
        return json.encodeToString(LedgerStore.Persisted.serializer(), payload)
    }

    /** 打包成 .zip 写入用户选中的 [uri]：ledger.json + images/。返回是否成功写出。 */
    fun exportZip(uri: Uri): Boolean {
        // The JSON is produced before the try, so the try below covers only opening the stream and
        // writing the archive.
        val text = exportText()
        return try {
            // A null stream from the content resolver is reported as a failed export.
            val out = context.contentResolver.openOutputStream(uri) ?: return false
            out.buffered().use { os ->
                ZipOutputStream(os).use { zos ->
                    zos.putNextEntry(ZipEntry(LEDGER_ENTRY))
                    zos.write(text.toByteArray(Charsets.UTF_8))
                    zos.closeEntry()
                    val root = ImageStore.imagesDir(context)
                    // Each image file is read fully into memory and written as its own entry;
                    // directories are skipped because only files are kept.
                    root.walkTopDown().filter { it.isFile }.forEach { f ->
                        val rel = f.relativeTo(context.filesDir).invariantSeparatorsPath
                        zos.putNextEntry(ZipEntry(rel))
                        zos.write(f.readBytes())
                        zos.closeEntry()
                    }
                }
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    /** 建议的导出文件名：star-ledger-yyyyMMdd.zip */
    fun exportFileName(): String =
        "star-ledger-${Format.formatDate(System.currentTimeMillis(), "yyyy-MM-dd").replace("-", "")}.zip"

    /**
     * The image part is added only for a positive count, e.g. 2 stars, 5 merch, 1 show and 0
     * images give "恢复 2 位明星 / 5 条周边 / 1 场演出".
     */
    fun summary(r: ImportResult): String {
        var s = "恢复 ${r.starsCount} 位明星 / ${r.merchCount} 条周边 / ${r.showsCount} 场演出"
        if (r.imagesCount > 0) s += " / ${r.imagesCount} 张图片"
        return s
    }

    // ---------------- 导入（预览 → 应用） ----------------

    /**
     * 导入解析结果：解析后的 raw JSON、包内图片条目（名称 → 字节）和解析结果。
     */
    data class PreparedImport(val data: JsonObject, val imageEntries: List<Pair<String, ByteArray>>, val result: ImportResult)

    /**
     * 准备导入：解析文本或压缩包。返回解析后可用的 [PreparedImport]。
     * 失败时 result.ok=false。
     */
    fun prepareImport(bytes: ByteArray?): PreparedImport {
        /**
         * Warnings gathered while scanning the zip are appended after the parser's own warnings in
         * the returned result.
         */
        val warnings = mutableListOf<String>()
        if (bytes == null || bytes.isEmpty()) {
            return PreparedImport(JsonObject(emptyMap()), emptyList(), ImportResult(ok = false, error = "文件内容为空", warnings = warnings))
        }
        /**
         * The format is chosen from the first two bytes only: 'P' followed by 'K' takes the zip
         * path, and anything else is decoded as UTF-8 JSON text.
         */
        val text: String
        val imageEntries: List<Pair<String, ByteArray>>
        // 压缩包（zip，PK\x03\x04）：取 ledger.json + 收集 images/<file>
        if (bytes.size >= 2 && bytes[0] == 'P'.code.toByte() && bytes[1] == 'K'.code.toByte()) {
            var ledgerText: String? = null
            val imgs = mutableListOf<Pair<String, ByteArray>>()
            try {
                ZipInputStream(bytes.inputStream().buffered()).use { zis ->
                    var entry = zis.nextEntry
                    while (entry != null) {
                        if (!entry.isDirectory) {
                            val name = entry.name
                            // readBytes on a ZipInputStream reads only the current entry, up to
                            // its end.
                            val buf = zis.readBytes()
                            when {
                                // If the archive holds more than one ledger.json, the last one
                                // read overwrites the earlier ones.
                                name == LEDGER_ENTRY -> ledgerText = String(buf, Charsets.UTF_8)
                                // Paths under images/ that contain a ".." segment fall through to
                                // the else branch, so they are reported as ignored rather than
                                // kept.
                                name.startsWith("images/") && !name.split('/').contains("..") -> imgs += name to buf
                                else -> warnings += "忽略备份包内非数据文件：$name"   // images/ 外的条目不写盘、不静默
                            }
                        }
                        entry = zis.nextEntry
                    }
                }
            } catch (e: Exception) {
                // Any failure while unzipping discards everything collected so far, including the
                // images already read.
                return PreparedImport(JsonObject(emptyMap()), emptyList(), ImportResult(ok = false, error = "备份包损坏，无法解压", warnings = warnings))
            }
            // A zip without ledger.json fails even when it holds images.
            text = ledgerText ?: return PreparedImport(JsonObject(emptyMap()), emptyList(), ImportResult(ok = false, error = "备份包内缺少 ledger.json", warnings = warnings))
            imageEntries = imgs
        } else {
            text = String(bytes, Charsets.UTF_8)   // 非 zip：按纯 JSON 文本处理
            imageEntries = emptyList()
        }
        val (data, result) = parseImport(text)
        /**
         * On a parse failure the image entries are dropped as well, so nothing from the archive
         * can reach applyImport.
         */
        if (!result.ok) return PreparedImport(JsonObject(emptyMap()), emptyList(), result.copy(warnings = result.warnings + warnings))
        /**
         * The !! relies on parseImport returning a non-null object whenever ok is true.
         */
        return PreparedImport(data!!, imageEntries, result.copy(warnings = result.warnings + warnings))
    }

    /**
     * 应用一次已解析好的导入（[prepareImport] 的返回值）。
     * replace=true 全量替换；false 与现有数据合并。
     */
    fun applyImport(prepared: PreparedImport, replace: Boolean): ImportResult {
        val data = prepared.data
        // A fresh warnings list is used here; warnings from prepareImport are not carried into the
        // returned result.
        val warnings = mutableListOf<String>()
        // 解析三类列表为领域模型
        val starsRaw = parseStarList(data["stars"])
        val merchRaw = parseMerchList(data["merch"], warnings)
        val showsRaw = parseShowList(data["shows"], warnings)

        // In replace mode only the backup's stars remain; in merge mode existing stars are kept by
        // starId via mergeStars, and every resulting star passes through normalizeStar.
        val stars = (if (replace) starsRaw else mergeStars(store.stars.value, starsRaw)).map { store.normalizeStar(it) }
        // 周边、演出：amount 置 0 后再归一化
        val merch = (if (replace) merchRaw else mergeById(store.merch.value, merchRaw, { it.id }, { it.updatedAt }))
            .map { store.normalizeMerch(it.copy(amount = 0.0)) }
        // Merge keeps records by id and lets the incoming one win unless its updatedAt is lower;
        // the amount reset applies to existing records kept from the store as well as imported
        // ones.
        val shows = (if (replace) showsRaw else mergeById(store.shows.value, showsRaw, { it.id }, { it.updatedAt }))
            .map { store.normalizeShow(it.copy(amount = 0.0)) }

        // user stays null when the backup has no user object; otherwise the nickname falls back to
        // the current one, while avatar and email fall back to empty strings.
        var user: LedgerStore.UserProfile? = null
        (data["user"] as? JsonObject)?.let {
            user = LedgerStore.UserProfile(
                nickname = it.str("nickname") ?: store.user.value.nickname,
                avatar = it.str("avatar") ?: "",
                email = it.str("email") ?: "",
            )
        }

        // 写入包里的图片文件；写入失败的条目跳过并记警告。
        var imagesWritten = 0
        // Image files are touched only when the package carried images, so in replace mode a plain
        // JSON import leaves existing images in place.
        if (prepared.imageEntries.isNotEmpty()) {
            if (replace) ImageStore.clearAll(context)   // 替换模式：先清旧图，再写包里的
            for ((name, bytes) in prepared.imageEntries) {
                // Only entries that ImageStore accepts are counted; each rejected entry adds a
                // warning instead.
                if (ImageStore.writeEntry(context, name, bytes)) imagesWritten++
                else warnings += "跳过非法图片文件：$name"
            }
        }

        // Images are written before the store is replaced, and all four values go to the store in
        // one call.
        store.replaceAll(stars, merch, shows, user)
        // In merge mode the counts, and therefore added, include records that were already
        // present, e.g. 3 existing stars plus 1 new one give starsCount 4.
        return ImportResult(
            ok = true, warnings = warnings,
            starsCount = stars.size, merchCount = merch.size, showsCount = shows.size,
            imagesCount = imagesWritten,
            // 三类记录合计
            added = stars.size + merch.size + shows.size,
        )
    }

    // ---------------- raw JSON → 领域模型（字段容错） ----------------

    private fun JsonObject.str(k: String): String? =
        (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.content

    /**
     * 容错数值解析：先按 JSON 数字取，不行再把去掉首尾空白的字符串内容转成数字
     * （如手写的 `"12"`）。
     */
    private fun JsonObject.num(k: String): Double? =
        (this[k] as? JsonPrimitive)?.doubleOrNull
            ?: (this[k] as? JsonPrimitive)?.contentOrNull?.trim()?.toDoubleOrNull()

    /**
     * Truncates toward zero and gives 0 when the value is missing or unparsable, e.g.
     * 1700000000000.9 becomes 1700000000000.
     */
    private fun JsonObject.longNum(k: String): Long = num(k)?.toLong() ?: 0L

    /** 把 JSON 数组里的字符串元素取出来（忽略非字符串项），缺失/非数组给空。 */
    private fun JsonObject.strList(k: String): List<String> =
        (this[k] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }
            ?: emptyList()

    /**
     * Stars without a string starId are dropped without a warning, unlike merch and shows; a
     * missing or non-positive followAt becomes the current time.
     */
    private fun parseStarList(el: JsonElement?): List<Star> {
        val arr = el as? JsonArray ?: return emptyList()
        return arr.mapNotNull { it as? JsonObject }.mapNotNull { o ->
            val starId = o.str("starId") ?: return@mapNotNull null
            Star(
                starId = starId,
                name = o.str("name") ?: "",
                avatar = o.str("avatar") ?: "",
                group = o.str("group") ?: "",
                tags = o.strList("tags"),
                note = o.str("note") ?: "",
                hot = o.num("hot") ?: 0.0,
                followAt = o.longNum("followAt").let { if (it > 0) it else System.currentTimeMillis() },
                images = o.strList("images"),
            )
        }
    }

    /**
     * qty is truncated and then clamped to at least 1, e.g. 2.9 gives 2 and "0" gives 1; a missing
     * updatedAt stays 0, so in a merge it loses to any existing record with a positive updatedAt.
     */
    private fun parseMerchList(el: JsonElement?, warnings: MutableList<String>): List<Merch> {
        val arr = el as? JsonArray ?: return emptyList()
        return arr.mapNotNull { it as? JsonObject }.mapNotNull { o ->
            val id = o.str("id") ?: run { warnings += "一条周边记录缺 id，已跳过"; return@mapNotNull null }
            val imgs = o.strList("images")
            Merch(
                id = id,
                starId = o.str("starId") ?: "",
                starName = o.str("starName") ?: "",
                name = o.str("name") ?: "",
                category = o.str("category") ?: Dict.CATEGORY_FALLBACK.key,
                price = o.num("price") ?: 0.0,
                qty = (o.num("qty") ?: 1.0).toInt().coerceAtLeast(1),
                amount = o.num("amount") ?: 0.0,
                buyDate = o.str("buyDate") ?: "",
                channel = o.str("channel") ?: "",
                status = o.str("status") ?: Dict.STATUS_FALLBACK.key,
                note = o.str("note") ?: "",
                images = imgs,
                createdAt = o.longNum("createdAt").let { if (it > 0) it else System.currentTimeMillis() },
                updatedAt = o.longNum("updatedAt"),
            )
        }
    }

    private fun parseShowList(el: JsonElement?, warnings: MutableList<String>): List<Show> {
        val arr = el as? JsonArray ?: return emptyList()
        return arr.mapNotNull { it as? JsonObject }.mapNotNull { o ->
            val id = o.str("id") ?: run { warnings += "一条演出记录缺 id，已跳过"; return@mapNotNull null }
            // Expense items that are not objects are skipped; missing fields default to type
            // "other" and bucket "otherCost".
            val expenses = (o["expenses"] as? JsonArray).orEmpty().mapNotNull { e ->
                (e as? JsonObject)?.let { eo ->
                    ShowExpense(
                        id = eo.str("id") ?: "",
                        type = eo.str("type") ?: "other",
                        label = eo.str("label") ?: "",
                        bucket = eo.str("bucket") ?: "otherCost",
                        amount = eo.num("amount") ?: 0.0,
                        date = eo.str("date") ?: "",
                        fromCity = eo.str("fromCity") ?: "",
                        toCity = eo.str("toCity") ?: "",
                        startTime = eo.str("startTime") ?: "",
                        endTime = eo.str("endTime") ?: "",
                        city = eo.str("city") ?: "",
                        checkIn = eo.str("checkIn") ?: "",
                        checkOut = eo.str("checkOut") ?: "",
                        note = eo.str("note") ?: "",
                    )
                }
            }
            val imgs = o.strList("images")
            Show(
                id = id,
                starId = o.str("starId") ?: "",
                starName = o.str("starName") ?: "",
                title = o.str("title") ?: "",
                city = o.str("city") ?: "",
                venue = o.str("venue") ?: "",
                date = o.str("date") ?: "",
                seat = o.str("seat") ?: "",
                ticketCost = o.num("ticketCost") ?: 0.0,
                travelCost = o.num("travelCost") ?: 0.0,
                hotelCost = o.num("hotelCost") ?: 0.0,
                mealCost = o.num("mealCost") ?: 0.0,
                otherCost = o.num("otherCost") ?: 0.0,
                amount = o.num("amount") ?: 0.0,
                note = o.str("note") ?: "",
                expenses = expenses,
                images = imgs,
                createdAt = o.longNum("createdAt").let { if (it > 0) it else System.currentTimeMillis() },
                updatedAt = o.longNum("updatedAt"),
            )
        }
    }

    /**
     * 解析备份文本，返回 data/result。内容为空、不是 JSON 对象或版本不兼容 → ok=false。
     */
    fun parseImport(text: String?): Pair<JsonObject?, ImportResult> {
        val warnings = mutableListOf<String>()
        // Null, empty and whitespace-only text all fail here with the same empty-content error as
        // an empty file.
        if (text.isNullOrBlank()) return null to ImportResult(ok = false, error = "文件内容为空", warnings = warnings)

        val data = try {
            // jsonObject throws when the top level is an array or primitive, and the catch reports
            // that as invalid JSON.
            json.parseToJsonElement(text).jsonObject
        } catch (e: Exception) {
            return null to ImportResult(ok = false, error = "不是有效的 JSON 文件", warnings = warnings)
        }

        // 校验版本（支持缺失 version 的老备份）；version 写成字符串（如 "1"）时
        // 回退到字符串内容解析。
        val versionEl = data["version"]
        val prim = versionEl as? JsonPrimitive
        // Examples: 1 or "1" gives 1; "1.0" or "v1" gives null, and because the key is present the
        // file is rejected as v-1; a JSON null literal also ends up as -1.
        val version = prim?.longOrNull ?: prim?.contentOrNull?.trim()?.toLongOrNull()
        // A backup counts as v1 only when the version key is absent entirely and at least one of
        // the data keys exists; an object with none of them gets -1 and is rejected.
        val inferredV1 = version == null && versionEl == null &&
            listOf("stars", "merch", "shows", "user").any { data.containsKey(it) }
        if (inferredV1) warnings += "备份缺少版本字段，已按 v1 兼容导入"
        val effectiveVersion = version ?: if (inferredV1) 1L else -1L
        if (effectiveVersion != 1L) {
            return null to ImportResult(
                ok = false,
                error = "备份版本不兼容（文件 v$effectiveVersion，当前 v1）",
                warnings = warnings,
            )
        }
        val app = data["app"]?.jsonPrimitive?.contentOrNull
        // A different app name only adds a warning; the import still proceeds.
        if (app != null && app != Dict.APP_TAG) warnings += "这个文件来自其他应用，数据可能不完整"
        // A missing or non-list section adds a warning but keeps ok true; applyImport then treats
        // it as empty.
        for (k in listOf("stars", "merch", "shows")) {
            if (data[k] !is JsonArray) warnings += "$k 字段缺失或不是列表，已按空处理"
        }
        return data to ImportResult(ok = true, warnings = warnings)
    }

    // ---------------- 合并策略 ----------------

    private fun <T> mergeById(
        current: List<T>,
        incoming: List<T>,
        id: (T) -> String,
        updatedAt: (T) -> Long,
    ): List<T> {
        // LinkedHashMap keeps existing records in their order and appends new ids in incoming
        // order; records with an empty id are dropped on both sides, including existing ones.
        val map = LinkedHashMap<String, T>()
        for (c in current) if (id(c).isNotEmpty()) map[id(c)] = c
        for (r in incoming) {
            if (id(r).isEmpty()) continue
            val old = map[id(r)]
            // Only a strictly older incoming record is skipped, so on equal updatedAt the incoming
            // copy replaces the existing one.
            if (old != null && updatedAt(r) < updatedAt(old)) continue   // 保留较新一份
            map[id(r)] = r
        }
        return map.values.toList()
    }

    /**
     * A star is replaced only when the incoming followAt is strictly greater, so ties keep the
     * existing star; when it is replaced, a non-blank existing name is kept, e.g. existing "A" at
     * 100 and incoming "B" at 200 give the incoming star named "A".
     */
    private fun mergeStars(current: List<Star>, incoming: List<Star>): List<Star> {
        val map = LinkedHashMap<String, Star>()
        for (c in current) if (c.starId.isNotEmpty()) map[c.starId] = c
        for (s in incoming) {
            if (s.starId.isEmpty()) continue
            val old = map[s.starId]
            if (old == null) {
                map[s.starId] = s
            } else if (s.followAt > old.followAt) {
                val name = old.name.ifBlank { s.name }
                map[s.starId] = s.copy(name = name)
            }
        }
        return map.values.toList()
    }

    /**
     * ok=false results carry an error message, and their counts stay 0.
     */
    data class ImportResult(
        val ok: Boolean,
        val error: String? = null,
        val warnings: List<String> = emptyList(),
        val starsCount: Int = 0,
        val merchCount: Int = 0,
        val showsCount: Int = 0,
        val imagesCount: Int = 0,   // zip 备份里恢复的图片文件数
        val added: Int = 0,         // 三类记录合计
    )

    companion object {
        /**
         * Shared by export and import: this is the name written for the data entry and the only
         * entry name read back as the ledger.
         */
        private const val LEDGER_ENTRY = "ledger.json"
    }
}
