/*
 * Talks to the AI gateway configured in SettingsController (an OpenAI-compatible base URL, key and
 * models): parse/parseSmart turn a description (and an optional image) into field suggestions via
 * parseRequest, transcribe sends recorded audio to the gateway's ASR model via postTranscribe, and
 * with web search on, a show description is first looked up via postResearchConcert. Every
 * failure is raised as a Failure subtype.
 */
package com.dorvovia.starledger.data

import com.dorvovia.starledger.ui.SettingsController
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Holds no per-request state: each parseSmart or transcribe call reads the current settings
 * through endpoint when it starts, so a changed base URL, key or model takes effect on the next
 * request.
 */
object AiProxyClient {

    /**
     * Shared by serverError and extractContent; ignoreUnknownKeys lets gateway replies carry
     * fields that are not read, and isLenient also accepts loosely quoted JSON.
     */
    val JSON = Json { ignoreUnknownKeys = true; isLenient = true }

    /** 识别结果：字段建议、置信度、说明、追问、价位、附加费用与多场次。 */
    data class ParseResponse(
        val suggestions: Map<String, String>,
        val confidence: Float,
        val note: String,
        val warning: String?,
        val questions: List<AiQuestion>,
        val ticketTiers: List<String>,
        val expenses: List<SuggestExpense>,
        val occurrences: List<SuggestOccurrence>,
    )

    /**
     * field is the suggestion key that a picked candidate fills; AiConfirmDialog writes the chosen
     * candidate into that key.
     */
    data class AiQuestion(val field: String, val ask: String, val candidates: List<String>)

    /**
     * Every value stays the string the model returned; amount is only turned into a number by
     * toShowExpense, and dateEnd is only used for hotel stays.
     */
    data class SuggestExpense(
        val type: String, val amount: String, val fromCity: String, val toCity: String, val city: String,
        val date: String, val dateEnd: String, val note: String, val showCity: String,
    )

    /**
     * One per show date; only the show scene's prompt asks for these.
     */
    data class SuggestOccurrence(
        val date: String, val ticketCost: String, val seat: String, val city: String, val venue: String, val note: String,
    )

    /**
     * Every message is ready to show to the user, so callers can display e.message without mapping
     * subtypes.
     */
    sealed class Failure(message: String, cause: Throwable? = null) : Exception(message, cause) {
        class Timeout : Failure("请求超时，请稍后再试")
        class Cancelled : Failure("已取消")
        /**
         * The cause's own text is shown when present: the IOException from endpoint becomes
         * "网络错误：联网功能未开启".
         */
        class Network(cause: Throwable) : Failure("网络错误：${cause.message ?: "连接失败"}", cause)
        /**
         * code keeps the HTTP status apart from the display text.
         */
        class Server(val code: Int, message: String) : Failure(message)
        class BadResponse(message: String) : Failure(message)
    }

    /** 读取响应体：出错状态读 errorStream，没有就读空。 */
    fun readBody(conn: HttpURLConnection): String {
        // Reading responseCode sends the request if it has not been sent yet; on an error status
        // inputStream throws, so errorStream is read instead, and that can be null when there is
        // no body.
        val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
        // The stream is closed after reading, and the bytes are always decoded as UTF-8 whatever
        // charset the response declares.
        return stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
    }

    /** 非 2xx：优先取网关返回的 error.message，否则取原文前 200 字。 */
    fun serverError(code: Int, raw: String): String {
        // {"error":{"message":"bad key"}} gives "bad key", and {"error":"quota"} gives "quota"
        // through the primitive branch; a non-JSON body, a missing error key or an error object
        // without message falls back to the first 200 characters.
        val msg = runCatching {
            val err = JSON.parseToJsonElement(raw).jsonObject["error"]
            (err as? JsonObject)?.get("message")?.jsonPrimitive?.content ?: err?.jsonPrimitive?.content
        }.getOrNull() ?: raw.take(200)
        // An empty body leaves only the status, e.g. "服务返回 502".
        return "服务返回 $code${if (msg.isBlank()) "" else "：$msg"}"
    }

    /** 取对话回复：choices[0].message.content。 */
    fun extractContent(raw: String): String = try {
        // A non-JSON body, empty choices or any missing key throws here, and each case becomes the
        // same BadResponse, without the original exception.
        JSON.parseToJsonElement(raw).jsonObject["choices"]!!.jsonArray[0]
            .jsonObject["message"]!!.jsonObject["content"]!!.jsonPrimitive.content
    } catch (e: Exception) {
        throw Failure.BadResponse("响应里没有模型回复")
    }

    /** 去掉 ```json … ``` 代码围栏。 */
    fun stripFence(s: String): String =
        s.trim().removePrefix("```json").removePrefix("```JSON").removePrefix("```").removeSuffix("```").trim()

    /** 价位名称：合并空白，去掉货币符号和"元"。 */
    fun normalizeTier(s: String): String =
        s.replace(Regex("""\s+"""), " ").replace("￥", "").replace("¥", "").replace("元", "").trim()

    /**
     * Thin alias: kind becomes the scene, with no image, action "new" and no current values.
     */
    suspend fun parse(kind: String, input: String, keys: List<String>): ParseResponse =
        parseSmart(scene = kind, text = input, fields = keys)

    /**
     * action 为 "edit" 时附上当前值供对照，且不收集多场次；imageBase64 作为图片随用户消息发出。
     */
    suspend fun parseSmart(
        scene: String,
        text: String,
        fields: List<String>,
        imageBase64: String? = null,
        action: String = "new",
        currentValues: Map<String, String> = emptyMap(),
    ): ParseResponse = withContext(Dispatchers.IO) {
        // Runs first, so a disabled network or missing configuration fails before any request, the
        // research lookup included.
        val (base, key) = endpoint()
        // Research runs only for a non-blank show description with web search on; in every other
        // case it is empty and the prompt gets no research section.
        val research = if (SettingsController.webSearchEnabled && scene == "show" && text.isNotBlank()) {
            // The lambda passes this coroutine's active flag to the request helper; the research
            // request uses the two-argument chat, so it sends no temperature.
            postResearchConcert("$base/chat/completions", { !isActive }, key, chat(SettingsController.aiModel,
                "根据描述列出这场演出的公开信息（艺人、演出名、城市、场馆、日期、票档价格），每行一条，不确定就不写。", text))
        } else ""
        // Locale.US keeps the digits ASCII; the date is local and gives the model a reference for
        // dates such as "下周六".
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val system = buildString {
            append("你是记账助手。从用户描述中提取字段，只输出一个 JSON 对象：")
            append("{\"suggestions\":{字段:值},\"confidence\":0到1,\"note\":\"说明\",\"warning\":\"提醒或null\",")
            append("\"questions\":[{\"field\":\"\",\"ask\":\"\",\"candidates\":[]}],\"ticketTiers\":[]")
            // Only the show scene asks for expenses and occurrences; for other scenes those keys
            // are absent from the described shape.
            if (scene == "show") {
                append(",\"expenses\":[{\"type\":\"flight|train|car|hotel|meal|other\",\"amount\":\"\",\"fromCity\":\"\",")
                append("\"toCity\":\"\",\"city\":\"\",\"date\":\"\",\"dateEnd\":\"\",\"note\":\"\",\"showCity\":\"\"}]")
                append(",\"occurrences\":[{\"date\":\"yyyy-MM-dd\",\"ticketCost\":\"\",\"seat\":\"\",\"city\":\"\",\"venue\":\"\",\"note\":\"\"}]")
            }
            // With fields ["name","price"] this reads "字段只能是：name,price".
            append("}。字段只能是：${fields.joinToString(",")}。日期用 yyyy-MM-dd，今天是 $today；金额只写数字。")
            if (SettingsController.homeCity.isNotBlank()) append("用户常住城市：${SettingsController.homeCity}。")
            // Edit mode lists the current values as key=value joined by "；" and asks only for the
            // fields that change.
            if (action == "edit" && currentValues.isNotEmpty()) {
                append("这是修改已有记录，当前值：")
                append(currentValues.entries.joinToString("；") { "${it.key}=${it.value}" })
                append("，只给出需要改的字段。")
            }
            if (research.isNotBlank()) append("\n联网查到的资料：\n$research")
        }
        val user = buildJsonArray {
            add(buildJsonObject { put("type", "text"); put("text", text.ifBlank { "请识别图片中的内容" }) })
            if (imageBase64 != null) add(buildJsonObject {
                put("type", "image_url")
                // The data URL always says JPEG, whatever the image's real encoding is.
                put("image_url", buildJsonObject { put("url", "data:image/jpeg;base64,$imageBase64") })
            })
        }
        val payload = chat(SettingsController.aiModel, system, user, temperature = 0.2)
        // Only the "edit" action counts as an edit for the reply parsing.
        parseRequest("$base/chat/completions", { !isActive }, fields, scene, action == "edit", key, payload)
    }

    /** 录音文件交给网关语音模型转成文字。 */
    suspend fun transcribe(audio: File, mime: String = "audio/mp4"): String = withContext(Dispatchers.IO) {
        val (base, key) = endpoint()
        // Multipart boundary; the time suffix changes it on each call.
        val boundary = "----starledger" + System.currentTimeMillis()
        // The whole body is built in memory, and the audio file is read in full, so memory use
        // grows with the length of the recording.
        val body = ByteArrayOutputStream().apply {
            // Each part is the boundary line, its headers and a blank line; the value that follows
            // ends with CRLF.
            fun part(headers: String) = write("--$boundary\r\n$headers\r\n\r\n".toByteArray(Charsets.UTF_8))
            part("Content-Disposition: form-data; name=\"model\"")
            write("${SettingsController.asrModel}\r\n".toByteArray(Charsets.UTF_8))
            part("Content-Disposition: form-data; name=\"file\"; filename=\"${audio.name}\"\r\nContent-Type: $mime")
            write(audio.readBytes())
            // The closing boundary carries a trailing "--" to end the form.
            write("\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8))
        }.toByteArray()
        // The boundary also has to appear in the request's multipart Content-Type header, so it is
        // passed along with the body.
        postTranscribe("$base/audio/transcriptions", { !isActive }, boundary, key, body)
    }

    /** 联网未开或未配置 AI 时不发请求。 */
    private fun endpoint(): Pair<String, String> {
        // The network switch is checked before the AI configuration, so with both missing the
        // network error wins.
        if (!SettingsController.networkEnabled) throw Failure.Network(IOException("联网功能未开启"))
        if (!SettingsController.aiConfigured) throw Failure.BadResponse("请先在「我的」配置 AI 地址和 Key")
        return SettingsController.aiBaseUrl to SettingsController.apiKey
    }

    private fun chat(model: String, system: String, text: String): String =
        chat(model, system, JsonPrimitive(text), temperature = null)

    /**
     * chat("m","s",JsonPrimitive("t"),null) gives
     * {"model":"m","messages":[{"role":"system","content":"s"},{"role":"user","content":"t"}]}; a
     * null temperature is left out, so the gateway's default applies.
     */
    private fun chat(model: String, system: String, user: JsonElement, temperature: Double?): String = buildJsonObject {
        put("model", model)
        if (temperature != null) put("temperature", temperature)
        put("messages", buildJsonArray {
            add(buildJsonObject { put("role", "system"); put("content", system) })
            add(buildJsonObject { put("role", "user"); put("content", user) })
        })
    }.toString()
}
