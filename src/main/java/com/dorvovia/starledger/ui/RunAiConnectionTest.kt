/*
 * Sends a fixed sample sentence and six field keys to AiProxyClient.parse as a connection test,
 * then writes either the formatted suggestions with their confidence or an error text into
 * aiTestResult.
 */
package com.dorvovia.starledger.ui

import androidx.compose.runtime.MutableState
import com.dorvovia.starledger.data.AiProxyClient

suspend fun runAiConnectionTest(aiTestResult: MutableState<String>, aiTesting: MutableState<Boolean>) {
    try {
        val input = "2026-05-20看了演唱会，门票880元，高铁往返320"
        val keys = listOf("ticketCost", "travelCost", "hotelCost", "mealCost", "otherCost", "date")
        try {
            val result = AiProxyClient.parse("show", input, keys)
            aiTestResult.value = if (result.suggestions.isEmpty()) {
                "连接成功，但未识别到字段\n置信度：${result.confidence}\n${result.note}"
            } else {
                val body = result.suggestions.map { (k, v) -> "$k = $v" }.joinToString("\n")
                "连接成功 · 建议字段（未写入）：\n$body\n置信度：${result.confidence}"
            }
        } catch (e: AiProxyClient.Failure) {
            aiTestResult.value = "失败：${e.message}"
        } catch (e: Exception) {
            aiTestResult.value = "失败：${e.message ?: "未知错误"}"
        }
    } finally {
        // Clears the busy flag on every exit, including errors that escape both handlers.
        aiTesting.value = false
    }
}
