/*
 * Decides whether the app may run on this device by combining a locally derived device code, a
 * check of the installed package's signing-certificate fingerprint, and a server answer whose
 * token must carry a valid RSA signature. cached answers at once from SharedPreferences without
 * network, while verify posts the device code and, on success, stores token, expiry and
 * last-success time. Both first compute the device code and reject builds with a different
 * fingerprint, marking them tampered. A stored last-success time grants a grace period when the
 * server is unreachable or refuses for an unlisted reason, but revoked or expired answers erase
 * it.
 */
package com.dorvovia.starledger.data

import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.UUID
import org.json.JSONObject

/**
 * 设备授权：本地设备码 + 安装包签名校验 → 服务端 verify → 验签 → 通过后放行。
 * - 设备码由 ANDROID_ID、签名指纹和本地安装 UUID 哈希生成。
 * - 签名校验：与写死的官方签名证书指纹比对。
 * - 验签：公钥写死，token 须带服务端签名。
 * - 离线宽限：上次验证通过 30 天内暂放行。
 */
object DeviceAuth {

    private const val AUTH_URL = "https://auth-server.example/starledger-auth/verify"
    private const val PREF = "starledger_auth"
    private const val KEY_TOKEN = "token"
    private const val KEY_EXPIRES = "expires"
    private const val KEY_LAST_OK = "last_ok"
    private const val KEY_UUID = "install_uuid"
    /**
     * 30 days in milliseconds is 2,592,000,000, which exceeds Int's maximum, so the Long literal
     * keeps the product from overflowing.
     */
    private const val GRACE_MS = 30L * 24 * 3600 * 1000

    // 期望的官方签名证书 SHA-256 指纹
    private const val EXPECTED_SIGNATURE = "E31983AD263D53A7486CB8B9A0F1F87D3C2DDB79F80B90CBD1593FD6F95B4039"

    // 验签公钥（base64, X509, 与服务器一致）
    private const val PUBLIC_KEY_B64 =
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuSB3cpc/JxYBPjPIY3uMfd1ikzdKcKs61JpTLbrYcWrCxzcJcU0AjMUH74Qrcpmb2/nDOjEG9X6h53V25QoWB9hbO8PnDQBMxx9Z2p72vCd8NCi0xSImgaS62luWiPlqPTxrQFuJqt7mpylxPwsqMKqsE0nLukdjsZCMPOXbVhkO8BKhpFK/EJfUzC7LLCGsk5m38RT0NJRfCtsa6QXwuS+nnS1HK+KMNQXz9r1AgsbomiVcVnWm67fG4NZcjyVVCqfU94O3PmF8dkvEkpFtQb37ZeCrQhNHcRyBfo/MOsCfRXz40wOKKYVDTNwnQXxaGXA81snyUTYzAqk+yufmmQIDAQAB"
    // ---------- 设备码 ----------
    /** 展示用：SL-ABCD-EFGH-2345-6789 */
    fun prettyCode(code: String): String {
        // Only an "SL-" code with a 16-character body is regrouped, e.g. "SL-ABCD..." becomes four
        // dash-separated groups of four; any other input is returned unchanged.
        val body = code.removePrefix("SL-")
        return if (body.length == 16) "SL-" + body.chunked(4).joinToString("-") else code
    }

    fun deviceCode(context: Context): String {
        val androidId = try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        } catch (e: Exception) { "" }
        val fp = signatureFingerprint(context) ?: ""
        val sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // The install UUID is created once and persisted, so the code stays stable until this
        // preference is cleared, after which a new UUID yields a different device code.
        val installId = sp.getString(KEY_UUID, null) ?: UUID.randomUUID().toString().also {
            sp.edit().putString(KEY_UUID, it).apply()
        }
        // A missing ANDROID_ID or fingerprint contributes an empty field but is still hashed, so a
        // code is always produced.
        val raw = "$androidId|$fp|$installId"
        val hash = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
        val hex = hash.joinToString("") { "%02X".format(it) }
        // The first 16 uppercase hex characters correspond to the first 8 bytes of the SHA-256
        // digest.
        return "SL-" + hex.take(16)
    }

    // ---------- 签名校验 ----------
    fun signatureFingerprint(context: Context): String? {
        return try {
            val sig = context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_SIGNATURES
            ).signatures?.firstOrNull() ?: return null
            val fp = MessageDigest.getInstance("SHA-256").digest(sig.toByteArray())
            fp.joinToString("") { "%02X".format(it) }
        } catch (e: Exception) { null }
    }

    fun isOfficialBuild(context: Context): Boolean {
        // A null fingerprint never equals the expected value, so a failed lookup counts as not
        // official.
        return signatureFingerprint(context) == EXPECTED_SIGNATURE
    }

    // ---------- 状态 ----------
    data class AuthState(
        val allowed: Boolean,
        val code: String,
        val message: String = "",
        val checking: Boolean = false,
        val tampered: Boolean = false
    )

    /** 网络前瞬间返回：离线宽限 + 设备码（同步读 prefs + 签名指纹，无网络） */
    fun cached(context: Context): AuthState {
        val code = deviceCode(context)
        if (!isOfficialBuild(context)) {
            return AuthState(false, code, "安装包签名不匹配，请从官网重新下载", false, true)
        }
        val sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val token = sp.getString(KEY_TOKEN, "") ?: ""
        val expires = sp.getLong(KEY_EXPIRES, 0L)
        val lastOk = sp.getLong(KEY_LAST_OK, 0L)
        val now = System.currentTimeMillis()
        return when {
            // Order matters: a still-valid token wins, then the grace window, e.g. last success 10
            // days ago with an expired token is still allowed; otherwise a zero lastOk means never
            // verified.
            tokenValid(token, expires, code) -> AuthState(true, code)
            lastOk > 0 && now - lastOk < GRACE_MS ->
                AuthState(true, code, "离线宽限中，联网后会自动续期", false, false)
            lastOk == 0L -> AuthState(false, code, "等待设备授权", false, false)
            else -> AuthState(false, code, "离线太久，请联网验证授权", false, false)
        }
    }

    /** 联网验证（最多约 14 秒）。 */
    fun verify(context: Context): AuthState {
        val code = deviceCode(context)
        if (!isOfficialBuild(context)) {
            return AuthState(false, code, "安装包签名不匹配，请从官网重新下载", false, true)
        }
        val sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // Read before the request so the grace checks below use the last success stored before
        // this call.
        val lastOk = sp.getLong(KEY_LAST_OK, 0L)

        // Any exception here, including a malformed JSON body on a 200 response, falls to the
        // catch branch and its grace handling.
        return try {
            val conn = (URL(AUTH_URL).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 6000
                readTimeout = 8000
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                doOutput = true
            }
            val body = JSONObject().apply {
                put("code", code)
                put("app", appVersion(context))
                put("platform", "android")
            }.toString()
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

            val status = conn.responseCode
            // errorStream can be null, in which case the body text becomes empty.
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.readText() ?: ""
            conn.disconnect()

            // Only status 200 counts as success; any other code, even another 2xx, is treated as a
            // refusal below.
            if (status == 200) {
                val obj = JSONObject(text)
                val token = obj.optString("token", "")
                val signature = obj.optString("signature", "")
                val expires = obj.optLong("expires", 0)
                // Both the RSA signature over the token and the token's own code and expiry must
                // pass; a failure leaves stored state untouched and ignores the grace window.
                if (!signatureValid(token, signature) || !tokenValid(token, expires, code)) {
                    return AuthState(false, code, "授权响应校验失败，请重试")
                }
                sp.edit()
                    .putString(KEY_TOKEN, token)
                    .putLong(KEY_EXPIRES, expires)
                    .putLong(KEY_LAST_OK, System.currentTimeMillis())
                    .apply()
                return AuthState(true, code)
            }
            // A non-JSON error body yields an empty reason and therefore the generic unauthorised
            // message.
            val reason = try { JSONObject(text).optString("reason", "") } catch (_: Throwable) { "" }
            val msg = when (reason) {
                "revoked" -> "该设备已被取消授权，请联系管理员"
                "expired" -> "授权已过期，请联系管理员续期"
                else -> "设备未授权，请把设备码发给管理员"
            }
            // Clearing all three keys drops lastOk to zero, so later cached calls report waiting
            // for authorisation instead of granting grace.
            if (reason == "revoked" || reason == "expired") {
                sp.edit()
                    .remove(KEY_TOKEN)
                    .remove(KEY_EXPIRES)
                    .remove(KEY_LAST_OK)
                    .apply()
                return AuthState(false, code, msg)
            }
            // Refusals without a recognised reason still honour the grace window.
            if (lastOk > 0 && System.currentTimeMillis() - lastOk < GRACE_MS)
                AuthState(true, code, "$msg（离线宽限中）")
            else AuthState(false, code, msg)
        } catch (e: Exception) {
            if (lastOk > 0 && System.currentTimeMillis() - lastOk < GRACE_MS)
                AuthState(true, code, "暂时无法连接授权服务，离线宽限中")
            else AuthState(false, code, "无法连接授权服务，请联网后重试")
        }
    }

    // ---------- 内部 ----------
    private fun signatureValid(token: String, signature: String): Boolean {
        return try {
            val publicKey = KeyFactory.getInstance("RSA").generatePublic(
                X509EncodedKeySpec(Base64.decode(PUBLIC_KEY_B64, Base64.DEFAULT))
            )
            val sig = Signature.getInstance("SHA256withRSA")
            sig.initVerify(publicKey)
            // The signature covers the token string's ASCII bytes exactly as received; any key,
            // decode or verify error returns false.
            sig.update(token.toByteArray(Charsets.US_ASCII))
            sig.verify(Base64.decode(signature, Base64.DEFAULT))
        } catch (e: Exception) { false }
    }

    private fun tokenValid(token: String, expires: Long, code: String): Boolean {
        // Both the stored expires value and the payload's exp must lie in the future, and the
        // payload's code must match this device.
        if (token.isBlank() || expires <= System.currentTimeMillis()) return false
        return try {
            // The token is decoded as unpadded URL-safe Base64 into a JSON payload.
            val payload = JSONObject(
                String(Base64.decode(token, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING), Charsets.UTF_8)
            )
            payload.optString("code", "") == code && payload.optLong("exp", 0) > System.currentTimeMillis()
        } catch (e: Exception) { false }
    }

    private fun appVersion(context: Context): String {
        return try {
            // A null versionName or a lookup failure both send an empty app version.
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: Exception) { "" }
    }
}
