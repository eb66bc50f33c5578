/*
 * Holds the stars, merch, shows and user profile in memory as StateFlows and mirrors them to one
 * JSON file in app storage. The single instance comes from get(), which loads the file once
 * through hydrate() before handing the store out. Every public mutation replaces a whole list
 * value, so collectors receive a new list, and then calls persist(), which rewrites the full
 * snapshot. saveMerch and saveShow build records from nullable input, clean them with the
 * normalize functions and upsert them by id, putting new records at the front of their list.
 */
package com.dorvovia.starledger.data

import android.content.Context
import java.io.File
import kotlin.math.max
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * LedgerStore —— **内存态 + JSON 文件快照**：
 *  · StateFlow 给 UI 响应式订阅（任何写操作 → emit 新列表）
 *  · 创建实例时 [hydrate] 读本地 filesDir/ledger.json（不存在 = 首次启动，保持空集）
 *  · 每次 mutation 后整包写盘
 *
 * JSON 结构为 { version: 1, app: "star-ledger", stars, merch, shows, user } 这 6 字段。
 *
 * ## 时间戳表现：数字（毫秒 epoch），不是 ISO 字符串
 * createdAt/updatedAt/followAt 存毫秒数，UI 层再用 [Format] 的函数转成显示字符串。
 *
 * ## normalize
 *  - normalizeMerch：自动补 categoryLabel / statusLabel / total / 图片数组
 *  - normalizeShow ：自动从 expenses 重算 *Cost 分桶 + amount
 */
class LedgerStore private constructor(context: Context) {
  /** 写盘 ↔ 读盘 共用一个 json 实例；ignoreUnknownKeys 忽略未知字段。*/
  private val json = Json {
    // Lenient parsing with ignored unknown keys lets older or hand-edited files still decode;
    // encodeDefaults makes sure version and app are always written out.
    ignoreUnknownKeys = true
    isLenient = true
    encodeDefaults = true
    prettyPrint = true
  }

  /**
   * One fixed file holds the whole snapshot, and each write overwrites it completely.
   */
  private val file = File(context.filesDir, "ledger.json")

  /**
   * The mutable backing flows are private, so only the store's own methods can change state and
   * trigger a write.
   */
  private val _stars = MutableStateFlow<List<Star>>(emptyList())
  private val _merch = MutableStateFlow<List<Merch>>(emptyList())
  private val _shows = MutableStateFlow<List<Show>>(emptyList())
  private val _user = MutableStateFlow(UserProfile())

  /**
   * Read-only views of the backing flows for subscribers.
   */
  val stars: StateFlow<List<Star>> = _stars
  val merch: StateFlow<List<Merch>> = _merch
  val shows: StateFlow<List<Show>> = _shows
  val user: StateFlow<UserProfile> = _user

  /** 读本地 ledger.json 恢复状态；三表任一非空时返回 true。*/
  fun hydrate(): Boolean {
    // A missing file leaves every flow at its initial empty value.
    if (!file.exists()) return false
    return try {
      val persisted = json.decodeFromString<Persisted>(file.readText())
      // This returns from hydrate itself, not just from the try, so a file with another version
      // changes no state.
      if (persisted.version != Dict.SCHEMA_VERSION) return false
      val hasData =
        persisted.stars.isNotEmpty() ||
          persisted.merch.isNotEmpty() ||
          persisted.shows.isNotEmpty()
      // If all three lists are empty, any lists already in memory are kept; only the user profile
      // below is taken from the file.
      if (hasData) {
        _stars.value = persisted.stars
        _merch.value = persisted.merch
        _shows.value = persisted.shows
      }
      _user.value = persisted.user
      hasData
    } catch (_: Exception) {
      // 解析失败 → 保持当前状态；原文件另存为 ledger.json.bad，免得下次写盘把它覆盖掉
      runCatching { file.copyTo(File(file.parentFile, "ledger.json.bad"), overwrite = true) }
      false
    }
  }

  /**
   * Each call writes the complete snapshot, so the cost grows with data size and not with the size
   * of the change.
   */
  private fun persist() {
    try {
      file.writeText(
        json.encodeToString(
          Persisted(
            stars = _stars.value,
            merch = _merch.value,
            shows = _shows.value,
            user = _user.value,
          )
        )
      )
    } catch (_: Exception) {
      // 写盘失败静默忽略，下次 mutation 会再写；状态 flow 值已刷新.
    }
  }

  // ============================ 序列化报文 schema ============================
  // ledger.json 的持久化结构。

  @Serializable
  data class Persisted(
    val version: Int = Dict.SCHEMA_VERSION,
    val app: String = Dict.APP_TAG,
    val stars: List<Star> = emptyList(),
    val merch: List<Merch> = emptyList(),
    val shows: List<Show> = emptyList(),
    val user: UserProfile = UserProfile(),
  )

  /**
   * Any field missing from the JSON falls back to these defaults when decoding.
   */
  @Serializable
  data class UserProfile(
    val nickname: String = "我",
    val avatar: String = "",
    val email: String = "",
  )

  // ============================ normalize ============================

  /** 补齐 followAt，图片列表去空、去重、最多 3 张. */
  fun normalizeStar(s: Star): Star =
    s.copy(
      followAt = if (s.followAt > 0) s.followAt else System.currentTimeMillis(),
      images = pickImages(s.images),
    )

  /** 单件记录：推导 categoryLabel / statusLabel / total，buyDate 归一为 yyyy-MM-dd，
   * 并补齐 createdAt / updatedAt. */
  fun normalizeMerch(r: Merch): Merch {
    /**
     * Example: price 12.5 with qty 0 gives qty 1 and total 12.5; qty 3 gives total 37.5.
     */
    val price = Format.round2(r.price)
    val qty = max(1, r.qty)
    /**
     * Unknown category or status keys get the fallback label, but the stored key is left as it
     * was.
     */
    val categoryLabel = Dict.CATEGORY_LABEL[r.category] ?: Dict.CATEGORY_FALLBACK.label
    val statusLabel = Dict.STATUS_LABEL[r.status] ?: Dict.STATUS_FALLBACK.label
    val total = Format.round2(qty * price)
    // buyDate 统一为 yyyy-MM-dd 字符串；为空时退回 createdAt.
    val buyDate = Format.formatDate(dateInput(r.buyDate, r.createdAt), "yyyy-MM-dd")
    val images = pickImages(r.images)
    val now = System.currentTimeMillis()
    return r.copy(
      categoryLabel = categoryLabel,
      statusLabel = statusLabel,
      price = price,
      qty = qty,
      amount = total,
      buyDate = buyDate,
      images = images,
      createdAt = if (r.createdAt > 0) r.createdAt else now,
      updatedAt = if (r.updatedAt > 0) r.updatedAt else if (r.createdAt > 0) r.createdAt else now,
    )
  }

  /**
   * Only the five cost fields are copied into base; the new Show is used as a holder for the
   * bucket sums.
   */
  fun normalizeShow(r: Show): Show {
    val expenses = pickExpenses(r.expenses)
    val base =
      Show(
        ticketCost = Format.round2(r.ticketCost),
        travelCost = Format.round2(r.travelCost),
        hotelCost = Format.round2(r.hotelCost),
        mealCost = Format.round2(r.mealCost),
        otherCost = Format.round2(r.otherCost),
      )
    // 如果有 expenses，按各 expense 的 bucket 累加回分桶字段
    val cost =
      if (expenses.isNotEmpty()) {
        // Only the travel, hotel, meal and other buckets are rebuilt from expenses; ticketCost
        // always keeps the record's own rounded value.
        val travel =
          Format.round2(
            expenses.filter { it.bucket == "travelCost" }.sumOf { it.amount }
          )
        val hotel =
          Format.round2(expenses.filter { it.bucket == "hotelCost" }.sumOf { it.amount })
        val meal =
          Format.round2(expenses.filter { it.bucket == "mealCost" }.sumOf { it.amount })
        val other =
          Format.round2(expenses.filter { it.bucket == "otherCost" }.sumOf { it.amount })
        base.copy(
          travelCost = travel,
          hotelCost = hotel,
          mealCost = meal,
          otherCost = other,
        )
      } else {
        base
      }
    // Example: expenses of 100 travel and 200.5 hotel set travelCost 100 and hotelCost 200.5, and
    // amount becomes costSum of the rebuilt costs, replacing any amount on the input.
    val amount =
      if (expenses.isNotEmpty()) {
        Format.round2(cost.costSum())
      } else {
        // Without expenses, a nonzero stored amount wins over the computed sum.
        Format.round2(if (r.amount != 0.0) r.amount else cost.costSum())
      }
    val date =
      Format.formatDate(dateInput(r.date, r.createdAt), "yyyy-MM-dd")
    val images = pickImages(r.images)
    val now = System.currentTimeMillis()
    return r.copy(
      date = date,
      ticketCost = cost.ticketCost,
      travelCost = cost.travelCost,
      hotelCost = cost.hotelCost,
      mealCost = cost.mealCost,
      otherCost = cost.otherCost,
      amount = amount,
      expenses = expenses,
      images = images,
      createdAt = if (r.createdAt > 0) r.createdAt else now,
      updatedAt = if (r.updatedAt > 0) r.updatedAt else if (r.createdAt > 0) r.createdAt else now,
    )
  }

  /** 日期字符串为空时退回 createdAt，再退回当前时间. */
  private fun dateInput(dateStr: String, createdAt: Long): Any =
    if (dateStr.isNotBlank()) dateStr else if (createdAt > 0) createdAt else System.currentTimeMillis()

  /**
   * Example: [" a ", "", "a", "b", "c", "d"] becomes ["a", "b", "c"].
   */
  private fun pickImages(images: List<String>): List<String> =
    images.map { it.trim() }.filter { it.isNotEmpty() }.distinct().take(3)

  /**
   * Expenses that round to zero or below are dropped.
   */
  private fun pickExpenses(arr: List<ShowExpense>): List<ShowExpense> =
    arr.mapIndexedNotNull { i, e ->
      val amount = Format.round2(e.amount)
      if (amount <= 0.0) return@mapIndexedNotNull null
      // type 字段必须为已知 EXPENSE_TYPE；未知字符串走 other 兜底
      val type = if (Dict.EXPENSE_TYPE_MAP.containsKey(e.type)) e.type else "other"
      // This relies on EXPENSE_TYPE_MAP containing "other"; if that key is missing, the !! throws.
      val meta = Dict.EXPENSE_TYPE_MAP[type]!!
      // Label and bucket always come from the type table and never from the input. Generated ids
      // use the position in the unfiltered input, so the second entry can get "e_2" even when the
      // first was dropped.
      ShowExpense(
        id = e.id.takeIf { it.isNotBlank() } ?: "e_${i + 1}",
        type = type,
        label = meta.label,
        bucket = meta.bucket,
        amount = amount,
        date = e.date.takeIf { it.isNotBlank() }?.let { Format.formatDate(it, "yyyy-MM-dd") } ?: "",
        fromCity = e.fromCity,
        toCity = e.toCity,
        startTime = e.startTime.take(10),
        endTime = e.endTime.take(10),
        city = e.city,
        checkIn = e.checkIn,
        checkOut = e.checkOut,
        note = e.note,
      )
    }

  // ============================ CRUD ============================

  fun upsertStar(star: Star) {
    val cur = _stars.value.toMutableList()
    // A star is matched by starId. A match is merged in place, and a new star is inserted at the
    // front.
    val i = cur.indexOfFirst { it.starId == star.starId }
    if (i > -1) {
      cur[i] = mergeStar(cur[i].copy(), star)
    } else {
      cur.add(0, normalizeStar(star))
    }
    _stars.value = cur
    persist()
  }

  /** 从列表移除指定 starId 并写盘.
   * 注意：这里**只删 star 记录**，merch / shows 里同 starId 引用的 record 仍原样保留. */
  fun removeStar(starId: String) {
    _stars.value = _stars.value.filterNot { it.starId == starId }
    persist()
  }

  /**
   * Blank name or group and empty tags keep the old values, while avatar, note and images are
   * always taken from incoming, even when empty.
   */
  private fun mergeStar(old: Star, incoming: Star): Star =
    normalizeStar(
      old.copy(
        name = incoming.name.ifBlank { old.name },
        avatar = incoming.avatar,
        group = incoming.group.ifBlank { old.group },
        tags = incoming.tags.ifEmpty { old.tags },
        note = incoming.note,
        followAt = if (incoming.followAt > 0) incoming.followAt else old.followAt,
        images = incoming.images,
      )
    )

  fun saveMerch(input: MerchInput): Merch {
    val now = System.currentTimeMillis()
    // For both new and existing ids, createdAt and updatedAt are set to now, and the upsert then
    // replaces the stored record completely.
    val record =
      Merch(
        id = input.id ?: Format.uid("m"),
        starId = input.starId ?: "",
        starName = input.starName ?: "",
        name = (input.name ?: "").trim(),
        category = input.category ?: Dict.CATEGORY_FALLBACK.key,
        price = input.price ?: 0.0,
        qty = (input.qty ?: 1.0).toInt().coerceAtLeast(1),
        buyDate = input.buyDate ?: Format.formatDate(now, "yyyy-MM-dd"),
        channel = input.channel ?: "",
        status = input.status ?: Dict.STATUS_FALLBACK.key,
        note = input.note ?: "",
        images = input.images ?: emptyList(),
        createdAt = now,
        updatedAt = now,
      )
    val normalized = normalizeMerch(record)
    upsertMerch(normalized)
    return normalized
  }

  private fun upsertMerch(record: Merch) {
    val cur = _merch.value.toMutableList()
    val i = cur.indexOfFirst { it.id == record.id }
    // A new id is prepended, so the newest records come first; an existing id keeps its position.
    if (i > -1) cur[i] = record else cur.add(0, record)
    _merch.value = cur
    persist()
  }

  fun deleteMerch(id: String) {
    _merch.value = _merch.value.filterNot { it.id == id }
    persist()
  }

  /**
   * Reads the current in-memory snapshot without touching the file.
   */
  fun getMerch(id: String): Merch? = _merch.value.firstOrNull { it.id == id }

  fun saveShow(input: ShowInput): Show {
    val now = System.currentTimeMillis()
    // Expenses are filtered here and again inside normalizeShow. The second pass keeps the ids
    // because they are no longer blank.
    val expenses = pickExpenses(input.expenses ?: emptyList())
    val record =
      Show(
        id = input.id ?: Format.uid("s"),
        starId = input.starId ?: "",
        starName = input.starName ?: "",
        title = (input.title ?: "").trim(),
        city = (input.city ?: "").trim(),
        venue = (input.venue ?: "").trim(),
        date = input.date ?: Format.formatDate(now, "yyyy-MM-dd"),
        seat = (input.seat ?: "").trim(),
        ticketCost = input.ticketCost ?: 0.0,
        travelCost = input.travelCost ?: 0.0,
        hotelCost = input.hotelCost ?: 0.0,
        mealCost = input.mealCost ?: 0.0,
        otherCost = input.otherCost ?: 0.0,
        note = input.note ?: "",
        expenses = expenses,
        images = input.images ?: emptyList(),
        createdAt = now,
        updatedAt = now,
      )
    val normalized = normalizeShow(record)
    upsertShow(normalized)
    return normalized
  }

  private fun upsertShow(record: Show) {
    val cur = _shows.value.toMutableList()
    val i = cur.indexOfFirst { it.id == record.id }
    if (i > -1) cur[i] = record else cur.add(0, record)
    _shows.value = cur
    persist()
  }

  fun deleteShow(id: String) {
    _shows.value = _shows.value.filterNot { it.id == id }
    persist()
  }

  fun getShow(id: String): Show? = _shows.value.firstOrNull { it.id == id }

  fun updateUser(profile: UserProfile) {
    // The profile is stored as given, with no normalization.
    _user.value = profile
    persist()
  }

  /** 仅清掉三表，保留 user. */
  fun clearBusiness() {
    // The user profile is left untouched.
    _stars.value = emptyList()
    _merch.value = emptyList()
    _shows.value = emptyList()
    persist()
  }

  /**
   * The lists are stored exactly as passed, without normalize, and a null user keeps the current
   * profile.
   */
  fun replaceAll(stars: List<Star>, merch: List<Merch>, shows: List<Show>, user: UserProfile?) {
    _stars.value = stars
    _merch.value = merch
    _shows.value = shows
    if (user != null) _user.value = user
    persist()
  }

  companion object {
    /**
     * Volatile makes sure that a thread reading instance outside the lock sees a fully set
     * reference.
     */
    @Volatile private var instance: LedgerStore? = null

    fun get(context: Context): LedgerStore {
      return instance ?: synchronized(this) {
        // The application context is used so the singleton never holds on to an Activity.
        // Hydration runs before instance is assigned, so no caller gets an unloaded store.
        instance ?: LedgerStore(context.applicationContext).also {
          it.hydrate()
          instance = it
        }
      }
    }
  }
}
