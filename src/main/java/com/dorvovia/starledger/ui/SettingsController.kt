/*
 * Keeps app-wide settings as Compose observable state in one singleton and mirrors every change
 * into a single private SharedPreferences file. Until restore runs with a Context, each property
 * holds its in-code default, so restore must be called before the values reflect what was saved.
 * Each change updates the in-memory state first, so recomposition sees it at once, and then
 * persists it asynchronously with apply. Custom model lists are stored as newline-joined strings
 * and are checked against AiModels.all both when an entry is added and when the lists are
 * restored.
 */
package com.dorvovia.starledger.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dorvovia.starledger.data.AiModels

/** 全局设置：隐私开关、AI 连接配置等，持久化到 SharedPreferences。 */
object SettingsController {
    var networkEnabled by mutableStateOf(false)
        private set

    var splashPrivacy by mutableStateOf(false)
        private set

    var aiBaseUrl by mutableStateOf("")
        private set

    var aiModel by mutableStateOf("gpt-4o-mini")
        private set

    var apiKey by mutableStateOf("")
        private set

    /** 语音识别来源："system" / "gateway"。 */
    var speechSource by mutableStateOf(SPEECH_SYSTEM)
        private set

    /** 网关 ASR 模型名；为空时使用本地识别。 */
    var asrModel by mutableStateOf("")
        private set

    /** 联网搜索开关。 */
    var webSearchEnabled by mutableStateOf(true)
        private set

    var homeCity by mutableStateOf("")
        private set

    /** 用户自定义语言模型（不含 AiModels 预设）。 */
    var customLangModels by mutableStateOf<List<String>>(emptyList())
        private set

    /** 用户自定义语音模型。 */
    var customVoiceModels by mutableStateOf<List<String>>(emptyList())
        private set

    /**
     * Only the base URL and key are checked; the model is not part of this test.
     */
    val aiConfigured: Boolean get() = aiBaseUrl.isNotBlank() && apiKey.isNotBlank()

    /**
     * Each key is read with the same default its property declares, so a missing key leaves that
     * property at its initial value, and a null getString result is also mapped to that default.
     */
    fun restore(context: Context) {
        val p = prefs(context)
        networkEnabled = p.getBoolean(KEY_NETWORK, false)
        splashPrivacy = p.getBoolean(KEY_SPLASH_PRIVACY, false)
        aiBaseUrl = p.getString(KEY_AI_BASE_URL, "") ?: ""
        aiModel = p.getString(KEY_AI_MODEL, "gpt-4o-mini") ?: "gpt-4o-mini"
        apiKey = p.getString(KEY_AI_KEY, "") ?: ""
        speechSource = p.getString(KEY_SPEECH_SOURCE, SPEECH_SYSTEM) ?: SPEECH_SYSTEM
        asrModel = p.getString(KEY_ASR_MODEL, "") ?: ""
        webSearchEnabled = p.getBoolean(KEY_WEB_SEARCH, true)
        homeCity = p.getString(KEY_HOME_CITY, "") ?: ""
        // Stored entries that now appear in AiModels.all are dropped here, not only when they are
        // added.
        customLangModels = restoreList(p.getString(KEY_CUSTOM_LANG_MODELS, ""), AiModels.all)
        customVoiceModels = restoreList(p.getString(KEY_CUSTOM_VOICE_MODELS, ""), AiModels.all)
    }

    /**
     * Splits on line breaks, trims each entry and drops empties, presets and repeats; for example
     * "a\n a\n\nb" gives [a, b], and null or "" gives an empty list.
     */
    private fun restoreList(raw: String?, exclude: List<String>): List<String> =
        raw?.lineSequence()?.map { it.trim() }?.filter { it.isNotEmpty() && it !in exclude }
            ?.distinct()?.toList().orEmpty()

    fun setNetworkEnabled(context: Context, value: Boolean) {
        networkEnabled = value
        prefs(context).edit().putBoolean(KEY_NETWORK, value).apply()
    }

    fun setSplashPrivacy(context: Context, value: Boolean) {
        splashPrivacy = value
        prefs(context).edit().putBoolean(KEY_SPLASH_PRIVACY, value).apply()
    }

    fun setAiConfig(context: Context, baseUrl: String, model: String, key: String) {
        aiBaseUrl = baseUrl.trim().trimEnd('/')
        // A blank model falls back to "gpt-4o-mini", so no blank model is ever written here.
        aiModel = model.trim().ifBlank { "gpt-4o-mini" }
        apiKey = key.trim()
        prefs(context).edit()
            .putString(KEY_AI_BASE_URL, aiBaseUrl)
            .putString(KEY_AI_MODEL, aiModel)
            .putString(KEY_AI_KEY, apiKey)
            .apply()
    }

    fun setSpeechSource(context: Context, value: String) {
        // Any value other than SPEECH_GATEWAY, including unknown strings, is stored as
        // SPEECH_SYSTEM, so only these two values persist.
        speechSource = if (value == SPEECH_GATEWAY) SPEECH_GATEWAY else SPEECH_SYSTEM
        prefs(context).edit().putString(KEY_SPEECH_SOURCE, speechSource).apply()
    }

    fun setAsrModel(context: Context, value: String) {
        asrModel = value.trim()
        prefs(context).edit().putString(KEY_ASR_MODEL, asrModel).apply()
    }

    fun setWebSearchEnabled(context: Context, value: Boolean) {
        webSearchEnabled = value
        prefs(context).edit().putBoolean(KEY_WEB_SEARCH, value).apply()
    }

    fun setHomeCity(context: Context, value: String) {
        homeCity = value.trim()
        prefs(context).edit().putString(KEY_HOME_CITY, homeCity).apply()
    }

    /** 追加一个自定义模型（去重，跳过预设项）。 */
    fun addCustomModel(context: Context, value: String, voice: Boolean = false) {
        val v = value.trim()
        // The match is exact and case-sensitive and is made after trimming, so " gpt-4o-mini "
        // counts as a preset and is ignored.
        if (v.isEmpty() || v in AiModels.all) return
        val cur = if (voice) customVoiceModels else customLangModels
        if (v in cur) return
        // New entries go at the end, so the list keeps insertion order.
        val next = cur + v
        val key = if (voice) KEY_CUSTOM_VOICE_MODELS else KEY_CUSTOM_LANG_MODELS
        if (voice) customVoiceModels = next else customLangModels = next
        // The newline-joined form is the format restoreList parses.
        prefs(context).edit().putString(key, next.joinToString("\n")).apply()
    }

    fun removeCustomModel(context: Context, value: String, voice: Boolean = false) {
        // The value is compared untrimmed, and the list is rewritten to prefs even when nothing
        // matched.
        val next = (if (voice) customVoiceModels else customLangModels).filterNot { it == value }
        val key = if (voice) KEY_CUSTOM_VOICE_MODELS else KEY_CUSTOM_LANG_MODELS
        if (voice) customVoiceModels = next else customLangModels = next
        prefs(context).edit().putString(key, next.joinToString("\n")).apply()
    }

    /** asrModel 为空时使用本地识别。 */
    fun useLocalVoice(): Boolean = asrModel.isBlank()

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    private const val PREF = "starledger_settings"
    private const val KEY_NETWORK = "network_enabled"
    private const val KEY_SPLASH_PRIVACY = "splash_privacy"
    private const val KEY_AI_BASE_URL = "ai_base_url"
    private const val KEY_AI_MODEL = "ai_model"
    private const val KEY_AI_KEY = "ai_api_key"
    private const val KEY_SPEECH_SOURCE = "speech_source"
    private const val KEY_ASR_MODEL = "asr_model"
    private const val KEY_WEB_SEARCH = "ai_web_search"
    private const val KEY_HOME_CITY = "home_city"
    private const val KEY_CUSTOM_LANG_MODELS = "ai_custom_lang_models"
    private const val KEY_CUSTOM_VOICE_MODELS = "ai_custom_voice_models"
    /**
     * These two constants are public so callers can pass them to setSpeechSource and compare them
     * with speechSource.
     */
    const val SPEECH_SYSTEM = "system"
    const val SPEECH_GATEWAY = "gateway"
}
