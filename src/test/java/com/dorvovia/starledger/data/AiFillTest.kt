/*
 * AI fill-in as the forms run it: Settings holds the gateway, AiProxyClient posts the description
 * to <base>/chat/completions and keeps only the form's fields. The gateway here is a local server
 * on this machine that answers with what the test gives it.
 */
package com.dorvovia.starledger.data

import androidx.test.core.app.ApplicationProvider
import com.dorvovia.starledger.ui.SettingsController
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Runs AiProxyClient.parse against an HttpServer on a loopback port. Its one handler stores the
 * last request body and answers with the status and reply fields as they stand at call time. Each
 * test sets those fields first, then checks the parsed result or the thrown failure. configure()
 * must run before parse so that Settings points at this server.
 */
@RunWith(RobolectricTestRunner::class)
class AiFillTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private var status = 200
    private var reply = ""
    private var request = ""
    /**
     * Port 0 lets the system pick a free port, which configure() reads back from server.address.
     * The handler path is the /v1/ base that configure() sets, followed by chat/completions.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/v1/chat/completions") { ex ->
            request = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = reply.toByteArray()
            ex.sendResponseHeaders(status, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }

    @After fun stop() = server.stop(0)

    private fun configure() {
        SettingsController.setNetworkEnabled(context, true)
        // The second and third values are blank or padded, yet the first test still finds
        // gpt-4o-mini as the model in the request.
        SettingsController.setAiConfig(context, "http://127.0.0.1:${server.address.port}/v1/", " ", " k ")
        SettingsController.setWebSearchEnabled(context, false)
        SettingsController.restore(context)
    }

    @Test fun fillKeepsOnlyTheFormsFields() = runBlocking {
        configure()
        // The reply wraps the JSON in a ```json fence. The expected result drops the hack key,
        // which is not in the field list, keeps only the channel question and drops that
        // question's blank candidate.
        val content = """```json
            {"suggestions":{"name":"cup","price":"12","hack":"x"},"confidence":0.9,"note":"ok",
             "questions":[{"field":"name","ask":"?"},{"field":"channel","ask":"where?","candidates":["a"," "]}]}
            ```"""
        // JsonPrimitive escapes the content, quotes and newlines included, into a JSON string that
        // nests as the message content.
        reply = """{"choices":[{"message":{"content":${kotlinx.serialization.json.JsonPrimitive(content)}}}]}"""
        val r = AiProxyClient.parse("merch", "a cup for 12", listOf("name", "price", "channel"))
        assertEquals(mapOf("name" to "cup", "price" to "12"), r.suggestions)
        assertEquals(listOf(AiProxyClient.AiQuestion("channel", "where?", listOf("a"))), r.questions)
        assertTrue(request.contains("\"model\":\"gpt-4o-mini\""))
        // Every field has the wrong type here, yet parse still returns, with empty suggestions and
        // an empty note.
        reply = """{"choices":[{"message":{"content":"{\"suggestions\":null,\"questions\":{},\"ticketTiers\":\"A\",\"note\":null}"}}]}"""
        val odd = AiProxyClient.parse("merch", "x", listOf("name"))
        assertEquals(emptyMap<String, String>(), odd.suggestions)
        assertEquals("", odd.note)
    }

    @Test fun failuresSayWhy() = runBlocking {
        SettingsController.setNetworkEnabled(context, false)
        assertTrue(runCatching { AiProxyClient.parse("merch", "x", listOf("name")) }.exceptionOrNull() is AiProxyClient.Failure.Network)
        SettingsController.setNetworkEnabled(context, true)
        SettingsController.setAiConfig(context, "", "", "")
        assertEquals("请先在「我的」配置 AI 地址和 Key",
            runCatching { AiProxyClient.parse("merch", "x", listOf("name")) }.exceptionOrNull()?.message)
        configure()
        status = 401
        reply = """{"error":{"message":"bad key"}}"""
        val e = runCatching { AiProxyClient.parse("merch", "x", listOf("name")) }.exceptionOrNull()
        // A failing status is reported as the code followed by error.message from the body.
        assertEquals("服务返回 401：bad key", e?.message)
        status = 200
        // The content [1] is valid JSON but not an object, which counts as a bad response.
        reply = """{"choices":[{"message":{"content":"[1]"}}]}"""
        assertTrue(runCatching { AiProxyClient.parse("merch", "x", listOf("name")) }.exceptionOrNull() is AiProxyClient.Failure.BadResponse)
    }
}
