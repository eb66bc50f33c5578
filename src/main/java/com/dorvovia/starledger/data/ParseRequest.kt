/*
 * Sends a JSON payload by POST with a bearer key, then turns the model's reply into a
 * ParseResponse. The body is read whatever the status: a non-2xx status becomes a Server failure,
 * and otherwise the content is extracted, fence-stripped and parsed as a JSON object. Each section
 * is filtered, trimmed, capped in length and count, and deduplicated. Ticket tiers are normalized
 * before dedup and capped at 8, expenses are kept only for the "show" kind, and occurrences only
 * for "show" outside editing.
 */
package com.dorvovia.starledger.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.nio.charset.StandardCharsets
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * isCancelled is polled after the upload and again on IO errors, and a null isCancelled is treated
 * as never cancelled.
 */
internal fun parseRequest(
    url: String,
    isCancelled: (() -> Boolean)?,
    fields: List<String>,
    kind: String,
    editing: Boolean,
    key: String,
    payload: String
): AiProxyClient.ParseResponse {
        // Only the method, timeouts and headers are configured here; the request goes out when
        // outputStream is opened below.
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 8_000     // 连接超时：握手/建链，快失败
            readTimeout = 60_000       // 读取超时：等模型出结果，给足 60 秒
            doInput = true
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $key")
            setRequestProperty("User-Agent", "starledger-android")
        }
        try {
            // The payload is encoded as UTF-8 to match the charset declared in Content-Type.
            conn.outputStream.use { it.write(payload.toByteArray(StandardCharsets.UTF_8)) }
            // This is the only cancel check before the response; a cancel during the wait is only
            // caught if it surfaces as an IOException.
            if (isCancelled?.invoke() == true) throw AiProxyClient.Failure.Cancelled()
            val code = conn.responseCode
            val raw = AiProxyClient.readBody(conn)
            // Any status outside 200–299, such as 401 or 502, becomes Server carrying the code and
            // a message built from the body.
            if (code !in 200..299) {
                throw AiProxyClient.Failure.Server(code, AiProxyClient.serverError(code, raw))
            }
            val content = AiProxyClient.extractContent(raw)
            // Any parse error, including a top-level array that jsonObject rejects, is reported as
            // BadResponse with the parser's message.
            val parsed: JsonObject = try {
                AiProxyClient.JSON.parseToJsonElement(AiProxyClient.stripFence(content)).jsonObject
            } catch (e: Exception) {
                throw AiProxyClient.Failure.BadResponse("模型输出不是合法 JSON：${e.message ?: "未知错误"}")
            }
            val allowed = fields.toSet()
            // Keeps only keys listed in fields whose values read as non-blank primitives; object
            // or array values fail jsonPrimitive and are dropped by runCatching. A missing, null or
            // non-object suggestions value gives an empty map.
            val suggestions = (parsed["suggestions"] as? JsonObject)?.entries
                ?.mapNotNull { (k, v) ->
                    if (k !in allowed) return@mapNotNull null
                    val s = kotlin.runCatching { v.jsonPrimitive.content }.getOrNull()
                    if (s.isNullOrBlank()) null else k to s
                }?.toMap().orEmpty()

            // 追问：只收白名单内且本轮没给值的字段。
            // 客户端上限 2 个；候选上限 3。
            val questionAllowedFields = allowed + setOf("fromCity", "toCity", "city")
            // Questions may also target fromCity, toCity and city. The first question per field
            // wins, then at most 2 remain, so valid questions on fields a, a and b give [a, b].
            val questions = (parsed["questions"] as? JsonArray)
                ?.mapNotNull { el ->
                    val obj = el as? JsonObject ?: return@mapNotNull null
                    val field = (obj["field"] as? JsonPrimitive)?.content?.trim().orEmpty()
                    if (field !in questionAllowedFields) return@mapNotNull null
                    // Because suggestions is built first, this check depends on that order.
                    if (field in suggestions) return@mapNotNull null  // 已有明确值就不追问
                    val ask = (obj["ask"] as? JsonPrimitive)?.content?.trim().orEmpty()
                    if (ask.isBlank()) return@mapNotNull null
                    // Blank and non-primitive candidates are skipped before take(3), so the cap
                    // counts only usable ones.
                    val candidates = (obj["candidates"] as? JsonArray)
                        ?.mapNotNull { (it as? JsonPrimitive)?.content?.trim()?.takeIf { s -> s.isNotBlank() } }
                        ?.take(3) ?: emptyList()
                    AiProxyClient.AiQuestion(field = field, ask = ask.take(100), candidates = candidates)
                }?.distinctBy { it.field }?.take(2) ?: emptyList()

            // 价位：可能给出多档。
            val ticketTiers = (parsed["ticketTiers"] as? JsonArray)
                ?.mapNotNull { (it as? JsonPrimitive)?.content?.trim()?.takeIf { s -> s.isNotBlank() } }
                ?.map { AiProxyClient.normalizeTier(it).take(40) }  // 规范化价位名称
                ?.distinct()
                ?.take(8) ?: emptyList()

            // expenses 仅 show kind 收集；其他 kind 丢弃
            val validExpenseTypes = setOf("flight", "train", "car", "hotel", "meal", "other")
            // For other kinds the expenses array is ignored. Amounts lose commas and the 元 suffix,
            // so "1,200元" becomes "1200". Entries with no amount, city, route, showCity or note
            // are dropped, and at most 12 are kept.
            val expenses = if (kind == "show") {
                (parsed["expenses"] as? JsonArray)?.mapNotNull { el ->
                    val obj = el as? JsonObject ?: return@mapNotNull null
                    // Missing or non-primitive values read as empty, so an absent type falls
                    // through to other.
                    val typeRaw = expenseString(obj, "type")
                    val type = if (typeRaw in validExpenseTypes) typeRaw else "other"
                    AiProxyClient.SuggestExpense(
                        type = type,
                        amount = expenseString(obj, "amount").replace(",", "").replace("元", "").trim(),
                        fromCity = expenseString(obj, "fromCity").take(20),
                        toCity = expenseString(obj, "toCity").take(20),
                        city = expenseString(obj, "city").take(20),
                        date = expenseString(obj, "date").take(10),
                        dateEnd = expenseString(obj, "dateEnd").take(10),
                        note = expenseString(obj, "note").take(60),
                        showCity = expenseString(obj, "showCity").take(20)
                    )
                }?.filter { it.amount.isNotBlank() || it.city.isNotBlank() ||
                    it.fromCity.isNotBlank() || it.toCity.isNotBlank() ||
                    it.showCity.isNotBlank() || it.note.isNotBlank() }
                ?.take(12) ?: emptyList()
            } else emptyList()

            // occurrences 仅 show kind + 非编辑模式收集；其他 kind 或 editing 时丢弃
            val occurrences = if (kind == "show" && !editing) {
                // Checks only the digit layout, not whether the date exists on the calendar.
                val dateRe = Regex("""\d{4}-\d{2}-\d{2}""")
                // After filtering, entries with the same date and cleaned cost keep only the
                // first, and at most 10 remain.
                (parsed["occurrences"] as? JsonArray)?.mapNotNull { el ->
                    val obj = el as? JsonObject ?: return@mapNotNull null
                    // A non-matching date becomes empty, which the filter below then discards.
                    val date = occurrenceString(obj, "date").let { if (dateRe.matches(it)) it else "" }
                    // Cost is cleaned like expense amounts and must parse to a number above zero
                    // to survive, so "380元" is kept as "380" while "free" is dropped.
                    val cost = occurrenceString(obj, "ticketCost").replace(",", "").replace("元", "").trim()
                    AiProxyClient.SuggestOccurrence(
                        date = date,
                        ticketCost = cost,
                        seat = occurrenceString(obj, "seat").take(40),
                        city = occurrenceString(obj, "city").take(20),
                        venue = occurrenceString(obj, "venue").take(40),
                        note = occurrenceString(obj, "note").take(60)
                    )
                }?.filter { it.date.isNotBlank() && (it.ticketCost.toDoubleOrNull() ?: 0.0) > 0.0 }
                // 同日同价去重：保留首个
                ?.distinctBy { it.date to it.ticketCost }
                ?.take(10) ?: emptyList()
            } else emptyList()

            // Confidence defaults to 0 when missing or unparsable and is clamped to 0..1, so 1.4
            // becomes 1. A blank warning, or the literal "null" in any case, becomes null.
            return AiProxyClient.ParseResponse(
                suggestions = suggestions,
                confidence = ((parsed["confidence"] as? JsonPrimitive)?.content?.toFloatOrNull() ?: 0f).coerceIn(0f, 1f),
                note = (parsed["note"] as? JsonPrimitive)?.contentOrNull?.take(200).orEmpty(),
                warning = (parsed["warning"] as? JsonPrimitive)?.content?.take(200)?.takeIf { it.isNotBlank() && !it.equals("null", true) },
                questions = questions,
                ticketTiers = ticketTiers,
                expenses = expenses,
                occurrences = occurrences
            )
        } catch (e: AiProxyClient.Failure) {
            // Failures raised above, such as Cancelled, Server and BadResponse, pass through
            // unchanged instead of reaching the later branches.
            throw e
        } catch (e: SocketTimeoutException) {
            // SocketTimeoutException is an IOException, so it must be caught first to map to
            // Timeout; it covers both the 8 s connect limit and the 60 s read limit.
            throw AiProxyClient.Failure.Timeout()
        } catch (e: IOException) {
            // 已取消时的 IOException 统一转成 Cancelled
            if (isCancelled?.invoke() == true) throw AiProxyClient.Failure.Cancelled()
            // The original exception is kept as the cause.
            throw AiProxyClient.Failure.Network(e)
        } finally {
            // Runs on success and on every failure path, releasing the connection.
            conn.disconnect()
        }

}

/**
 * Returns the trimmed content of a primitive, or empty for a missing key or an object or array
 * value.
 */
private fun expenseString(obj: JsonObject, key: String): String =
    (obj[key] as? JsonPrimitive)?.content?.trim().orEmpty()

/**
 * Same reading rule as expenseString, applied to occurrence entries.
 */
private fun occurrenceString(obj: JsonObject, key: String): String =
    (obj[key] as? JsonPrimitive)?.content?.trim().orEmpty()
