/*
 * Sends a JSON body by POST to the given URL with a bearer key and returns a cleaned plain-text
 * reply. It returns an empty string for a cancelled, failed or empty result. The connection is
 * always closed in the finally block.
 */
package com.dorvovia.starledger.data

import java.net.HttpURLConnection
import java.net.URL

/** 演出资料请求：返回去掉代码围栏、空行和 # 开头行后的内容（最多 4000 字）；任何异常 / 取消 / 非 2xx / 空内容都返回空串。 */
internal fun AiProxyClient.postResearchConcert(url: String, isCancelled: (() -> Boolean)?, key: String, payload: String): String {
    val conn = (URL(url).openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        connectTimeout = 8000
        readTimeout = 30000
        doInput = true
        doOutput = true
        setRequestProperty("Content-Type", "application/json; charset=utf-8")
        setRequestProperty("Accept", "application/json")
        setRequestProperty("Authorization", "Bearer $key")
        setRequestProperty("User-Agent", "starledger-android")
    }
    return try {
        conn.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
        // Cancellation is checked only after the whole payload is written, so a cancel during the
        // upload still sends the request; only the reply is thrown away.
        if (isCancelled?.invoke() == true) "" else {
            val code = conn.responseCode
            val raw = AiProxyClient.readBody(conn)
            if (code !in 200..299) ""
            else {
                // A failure while extracting the content yields an empty string, so it takes the
                // same blank branch as a reply with no content.
                val c = runCatching { AiProxyClient.extractContent(raw) }.getOrDefault("")
                if (c.isBlank()) ""
                else AiProxyClient.stripFence(c).lineSequence().map { it.trim() }
                    .filter { it.isNotBlank() && !it.startsWith("#") }
                    .joinToString("\n").take(4000)
            }
        }
    } catch (e: Exception) { "" } // 请求失败不抛出，按空结果处理
    finally { conn.disconnect() }
}
