/*
 * Uploads a prebuilt multipart body and returns the transcribed text. Every failure is raised as
 * an AiProxyClient.Failure subtype: Cancelled, Server with the code, BadResponse for empty text,
 * Timeout or Network. The payload must be split by the same boundary that is passed here.
 */
package com.dorvovia.starledger.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** 转写请求：multipart 上传，返回响应中 text 字段的内容；拿不到文字即抛 BadResponse。 */
internal fun AiProxyClient.postTranscribe(url: String, isCancelled: (() -> Boolean)?, boundary: String, key: String, payload: ByteArray): String {
    val conn = (URL(url).openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        connectTimeout = 8000
        readTimeout = 60000
        doInput = true
        doOutput = true
        setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        setRequestProperty("Accept", "application/json")
        setRequestProperty("Authorization", "Bearer $key")
        setRequestProperty("User-Agent", "starledger-android")
    }
    try {
        conn.outputStream.use { it.write(payload) }
        // Cancellation is checked only after the upload finishes, so the request is still sent in
        // full.
        if (isCancelled?.invoke() == true) throw AiProxyClient.Failure.Cancelled()
        val code = conn.responseCode
        val raw = AiProxyClient.readBody(conn)
        if (code !in 200..299) throw AiProxyClient.Failure.Server(code, AiProxyClient.serverError(code, raw))
        // 响应形如 { "text": "..." }：取出 text 并去掉首尾空白；解析失败时退回原文前 400 字，
        // 结果为空则按坏响应处理。
        val text = try {
            AiProxyClient.JSON.parseToJsonElement(raw).jsonObject["text"]?.jsonPrimitive?.content
        } catch (e: Exception) {
            raw.take(400)
        }?.trim().orEmpty()
        if (text.isBlank()) throw AiProxyClient.Failure.BadResponse("未识别出文字")
        return text
    } catch (e: AiProxyClient.Failure) { throw e }
    catch (e: SocketTimeoutException) { throw AiProxyClient.Failure.Timeout() }
    catch (e: IOException) {
        // An I/O error that happens once the caller has cancelled is reported as Cancelled rather
        // than Network.
        if (isCancelled?.invoke() == true) throw AiProxyClient.Failure.Cancelled() else throw AiProxyClient.Failure.Network(e)
    } finally { conn.disconnect() }
}
