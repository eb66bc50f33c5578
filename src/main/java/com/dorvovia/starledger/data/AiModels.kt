/*
 * Holds a fixed catalogue of model ids and sorts each id into a capability group by matching
 * substrings in the id. tag is the single classifier, and isChat, languageModels and voiceModels
 * all go through it, so changing a check there moves ids between those lists. languageModels and
 * voiceModels are filtered from all once, when the object initialises. They are declared after
 * all, which they need because object properties initialise top to bottom. Every id in recommended
 * also appears in all, and each one tags as 对话.
 */
package com.dorvovia.starledger.data

/**
 * AI 模型清单：推荐模型、全部模型，以及按 id 推断的能力大类。
 */
object AiModels {

    /** 本机语音对应的 model 值：留空。 */
    const val LOCAL_VOICE = ""

    /** 推荐模型清单。 */
    val recommended = listOf(
        "deepseek/deepseek-flash",
        "glm-5.3-flashx",
        "minimax-m3.1-flash",
        "hy4-flash",
        "deepseek-v4.1-flash-economy",
        "glm-5.3-flash",
        "mimo-v2.6-flash",
        "kimi-k2.6",
    )

    /** 全部模型 id。 */
    val all = listOf(
        "cloudcomputer-appuse",
        "deepseek-v4-flash-0731",
        "deepseek-v4-flash-202605",
        "deepseek-v4-pro",
        "deepseek-v4-pro-0813",
        "deepseek-v4-pro-202606",
        "deepseek-v4.1-flash",
        "deepseek-v4.1-flash-1017",
        "deepseek-v4.1-flash-economy",
        "deepseek/deepseek-flash",
        "deepseek/deepseek-v4-flash-vision-exp",
        "glm-5.2",
        "glm-5.3",
        "glm-5.3-flash",
        "glm-5.3-flashx",
        "glm-5.4",
        "hi3d-2.1",
        "hi3d-3.0",
        "hidream-image-o1-1.5",
        "hidream-image-o1-1.5-edit",
        "hunyuan-role-latest",
        "hunyuan-t1-vision-20250916",
        "hunyuan-turbos-vision-video-20250728",
        "hy-3d-3.0",
        "hy-3d-3.1",
        "hy-3d-3.6",
        "hy-3d-3.6-flash",
        "hy-3d-component",
        "hy-3d-express",
        "hy-3d-format",
        "hy-3d-motion",
        "hy-3d-polygen-flash-image-3.0",
        "hy-3d-polygen-flash-mesh-3.0",
        "hy-3d-polygen-image",
        "hy-3d-polygen-image-3.0",
        "hy-3d-polygen-mesh",
        "hy-3d-polygen-mesh-3.0",
        "hy-3d-retopology",
        "hy-3d-rigging",
        "hy-3d-texture",
        "hy-3d-texture-3.6",
        "hy-3d-uv",
        "hy-3d-uv-3.0",
        "hy-asr-3.0",
        "hy-asr-3.0-preview",
        "hy-image-v3.5-preview",
        "hy-mt2-lite",
        "hy-mt2-plus",
        "hy-mt2-pro",
        "hy-nomas-v1.0",
        "hy-role",
        "hy-simulmt",
        "hy-video-v1.5",
        "hy-vision-2.0-instruct",
        "hy-world2-panorama",
        "hy-world2-scene",
        "hy3",
        "hy4",
        "hy4-flash",
        "hy4-preview",
        "image-erase-1.0",
        "indextts-2",
        "kimi-k2.6",
        "kimi-k2.7-code",
        "kimi-k2.7-code-highspeed",
        "kimi-k2.8-preview",
        "kimi-k3",
        "kimi-k3.1-pro",
        "kimi-k3.1-pro-highspeed",
        "kinfra-text-embedding-0.6b",
        "kinfra-text-embedding-4b",
        "kinfra-vl-embedding-2b",
        "kinfra-vl-embedding-8b",
        "kling-image-o1",
        "kling-image-v3",
        "kling-image-v3-omni",
        "kling-image-v4",
        "kling-image-v4-long",
        "kling-video-effects",
        "kling-video-motion-control-v2.6",
        "kling-video-motion-control-v3.0",
        "kling-video-o1",
        "kling-video-v2.5-turbo",
        "kling-video-v2.6",
        "kling-video-v3",
        "kling-video-v3-omni",
        "kling-video-v3-turbo",
        "kling-video-v4",
        "kling-video-v4-flash",
        "kling-video-v4.5-preview",
        "mimo-v2.6-flash",
        "mimo-v2.6-pro",
        "minimax-image-h3",
        "minimax-image-h3-highspeed",
        "minimax-m2.7",
        "minimax-m3",
        "minimax-m3.1-flash",
        "minimax-m4",
        "minimax-m4-highspeed",
        "minimax-music-v2.6",
        "minimax-music-v3.0",
        "minimax-speech-02-hd",
        "minimax-speech-02-turbo",
        "minimax-speech-2.6-hd",
        "minimax-speech-2.6-turbo",
        "minimax-speech-2.8-hd",
        "minimax-speech-2.8-turbo",
        "minimax-video-h3",
        "minimax-video-h3-highspeed",
        "minimax-video-h3-lite",
        "minimax-video-h3-max",
        "minimax-video-v2.3",
        "minimax-video-v2.3-fast",
        "minimax-voice-clone",
        "minimax-voice-design",
        "miora-3d",
        "miora-3d-1.2",
        "miora-3d-t1",
        "mureka-music-v9",
        "mureka-music-v9.5",
        "pixverse-video-c1",
        "pixverse-video-v5.6",
        "pixverse-video-v6.0",
        "pixverse-video-v6.0-max",
        "rodin-gen-3d-2.5",
        "seedream-image-v5.0-flash",
        "seedream-image-v5.0-pro",
        "seedream-image-v5.5",
        "step-5",
        "step-5-preview",
        "tenlai-asr-v1.0",
        "tenlai-simulmt",
        "tenlai-tts-v1.0",
        "tripo-3d-3.1",
        "tripo-3d-3.5",
        "tripo-3d-animation",
        "tripo-3d-format",
        "tripo-3d-p1",
        "tripo-3d-p2",
        "tripo-3d-retopology",
        "tripo-3d-rigging",
        "tripo-3d-rigging-check",
        "tripo-3d-smartsegment",
        "tripo-3d-texture",
        "tripo-3d-uv",
        "vidu-image-q2",
        "vidu-video-q2",
        "vidu-video-q2-pro",
        "vidu-video-q2-turbo",
        "vidu-video-q3",
        "vidu-video-q3-pro",
        "vidu-video-q3-turbo",
        "vidu-video-q4-preview",
        "wand-asr-v1",
        "wand-dubbing-clone-v1",
        "wand-dubbing-clone-v2",
        "wand-dubbing-sts-v1",
        "wand-vega-image-1.5-pro",
        "wand-vega-image-flash",
        "wand-vega-image-lite",
        "wand-vega-image-pro",
        "wand-vega-motion-1.0-lite",
        "wand-vega-music-1.0",
        "wand-vega-previs-1.0-flash",
        "wand-vega-previs-1.0-lite",
        "wand-vega-previs-1.0-pro",
        "wand-vega-video-1.0-lite",
        "wand-vega-video-1.0-rtc",
        "wand-vega-video-1.5-lite",
        "yt-video-humanactor",
    )

    /** "对话"类模型（LLM）。 */
    val languageModels = all.filter { tag(it) == "对话" }

    /** "语音"类模型（TTS / ASR / 同传 / 音乐等）。 */
    val voiceModels = all.filter { tag(it) == "语音" }

    /** 模型 id → 能力大类（按 id 中的能力关键词推断）。 */
    fun tag(id: String): String {
        // Checks run in order and the first match wins, all case-insensitive. Embedding goes
        // first, so an id containing both "embedding" and "-vl-" is 嵌入 rather than 图像.
        if (id.contains("embedding", ignoreCase = true)) return "嵌入"
        // "3d" is a bare substring and matches anywhere in the id. Because it runs before the
        // image check, an id containing both "3d" and "image" lands in 3D. Only the voice check
        // that follows also uses a prefix test: "hy-mt" counts only at the very start of the id.
        if (id.contains("3d", ignoreCase = true)) return "3D"
        // 语音家族关键词（asr/tts/speech/voice/dubbing/simulmt/music，以及 hy-mt 前缀）
        if (id.contains("asr", ignoreCase = true) || id.contains("tts", ignoreCase = true)
            || id.contains("speech", ignoreCase = true) || id.contains("voice", ignoreCase = true)
            || id.contains("dubbing", ignoreCase = true) || id.contains("simulmt", ignoreCase = true)
            || id.contains("music", ignoreCase = true) || id.startsWith("hy-mt", ignoreCase = true)) return "语音"
        // Runs after the voice keywords, so any id matching both groups is 语音. It runs before the
        // image check, so an id containing both "vision" and "video" becomes 视频. Besides "video",
        // the keywords "world2", "humanactor" and "previs" also count here.
        if (id.contains("video", ignoreCase = true) || id.contains("world2", ignoreCase = true)
            || id.contains("humanactor", ignoreCase = true) || id.contains("previs", ignoreCase = true)) return "视频"
        // "-vl-" needs the dashes on both sides, so it only matches a segment standing between two
        // dashes. "hidream" and "seedream" only count as prefixes. "vision" counts only when no
        // earlier keyword matched.
        if (id.contains("image", ignoreCase = true) || id.contains("vision", ignoreCase = true)
            || id.contains("-vl-", ignoreCase = true) || id.startsWith("hidream", ignoreCase = true)
            || id.startsWith("seedream", ignoreCase = true)) return "图像"
        // Fallback for every id that matched nothing above. An id with no capability keyword, such
        // as "step-5", is 对话 and therefore appears in languageModels and passes isChat.
        return "对话"
    }

    /** 是否为"对话"类模型。 */
    fun isChat(id: String): Boolean = tag(id) == "对话"

}
