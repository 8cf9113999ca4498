package com.lanlalio.poc

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.exp
import kotlin.math.ln

/**
 * 調整可能パラメータ。長さの単位は mm。
 */
class Params private constructor(
    private val prefs: SharedPreferences,
    private val shared: SharedPreferences,
    private val defaults: Map<String, Float>,
) {
    // 画面ごとの値。SHARED_KEYS は別ファイルから読み、全インスタンスで共有する
    private val values: ConcurrentHashMap<String, Float> =
        ConcurrentHashMap(defaults.filterKeys { it !in SHARED_KEYS }).also { map ->
            map.keys.forEach { k -> if (prefs.contains(k)) map[k] = prefs.getFloat(k, defaults.getValue(k)) }
        }

    // 共有パラメータはプロセス内で一度だけ生成し、全インスタンスが同じ実体を指す
    init {
        // Both this block and obtain lock the same companion object. The first instance created in
        // the process builds the shared map, so its files and defaults decide the starting shared
        // values. Later instances reuse that map and ignore their own shared defaults here.
        synchronized(Companion) {
            if (sharedValues == null) {
                // For each shared key, the shared file wins, then this screen's own file, then
                // defaults. If defaults lacks any key in SHARED_KEYS, getValue throws and
                // construction fails.
                sharedValues = ConcurrentHashMap(SHARED_KEYS.associateWith { key ->
                    when {
                        // The 0f fallback is never used, because contains has already confirmed
                        // the key is present.
                        shared.contains(key) -> shared.getFloat(key, 0f)
                        prefs.contains(key) -> prefs.getFloat(key, 0f)
                        else -> defaults.getValue(key)
                    }
                })
            }
        }
    }

    /**
     * One listener is attached to both files, so it fires for per-screen and shared keys alike; it
     * has to tell them apart by the key or the SharedPreferences it receives.
     */
    fun registerListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        prefs.registerOnSharedPreferenceChangeListener(listener)
        shared.registerOnSharedPreferenceChangeListener(listener)
    }

    /**
     * Detaches from both files. Pair it with registerListener using the same listener object, or
     * callbacks keep arriving.
     */
    fun unregisterListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
        shared.unregisterOnSharedPreferenceChangeListener(listener)
    }

    /**
     * sharedValues is never null here, because the init block of this instance has already
     * assigned it before any method can run.
     */
    private fun mapFor(key: String): ConcurrentHashMap<String, Float> =
        if (key in SHARED_KEYS) sharedValues!! else values
    /**
     * getValue throws NoSuchElementException for a key with no entry. For per-screen keys, that
     * means any key absent from defaults that set has not added.
     */
    operator fun get(key: String): Float = mapFor(key).getValue(key)
    /**
     * A set on a shared key is seen at once by every instance. A set on an unknown non-shared key
     * adds it to this screen's map, and save then writes it out.
     */
    operator fun set(key: String, value: Float) { mapFor(key)[key] = value }

    /** 校正済みフラグ（float の値とは別に保存する） */
    var calibrated: Boolean
        get() = prefs.getBoolean(KEY_CALIBRATED, false)
        set(value) { prefs.edit().putBoolean(KEY_CALIBRATED, value).apply() }

    /**
     * Only writes in-memory values to disk, asynchronously through apply. Without this call, set
     * changes are lost when the process ends. The calibrated flag is written separately by its own
     * setter.
     */
    fun save() {
        // The inner apply() resolves to Editor.apply, because member functions take precedence
        // over the scope function.
        prefs.edit().apply { values.forEach { (k, v) -> putFloat(k, v) }; apply() }
        shared.edit().apply { sharedValues!!.forEach { (k, v) -> putFloat(k, v) }; apply() }
    }

    /**
     * Shared defaults come from this instance's defaults map and overwrite the shared values seen
     * by every instance. Clearing prefs also removes KEY_CALIBRATED, so calibrated reads false
     * afterwards.
     */
    fun reset() {
        values.putAll(defaults.filterKeys { it !in SHARED_KEYS })
        sharedValues!!.putAll(defaults.filterKeys { it in SHARED_KEYS })
        prefs.edit().clear().apply()
        shared.edit().clear().apply()
    }

    /**
     * Holds the key names, the single shared map, the per-name instance cache and the UI specs for
     * every key.
     */
    companion object {
        const val BACK_X = "backX"
        const val BACK_Y = "backY"
        const val CAMERA_EV = "cameraEv"
        const val CAMERA_LOCK = "cameraLock"
        const val CONTRAST = "contrast"
        const val CUTOUT_DEPTH = "cutoutDepth"
        const val DEPTH_BLUR = "depthBlur"
        const val DEPTH_FOCUS = "depthFocus"
        const val DEPTH_STRENGTH = "depthStrength"
        const val DISPLAY_LATENCY = "displayLatency"
        const val EXPOSURE = "exposure"
        const val EYE_MODE = "eyeMode"
        const val FIXED_X = "fixedX"
        const val FIXED_Y = "fixedY"
        const val FIXED_Z = "fixedZ"
        const val FRONT_X = "frontX"
        const val FRONT_Y = "frontY"
        const val GYRO = "gyro"
        const val IPD = "ipd"
        /**
         * It is stored as a boolean in the same per-screen file as the floats. It is not in
         * defaults, so it never enters values.
         */
        private const val KEY_CALIBRATED = "_calibrated"
        const val LENS_OFFSET_X = "lensOffsetX"
        const val LENS_OFFSET_Y = "lensOffsetY"
        const val MARKER_SIZE = "markerSize"
        const val PLANE = "planeDist"
        const val PREDICTION = "prediction"
        const val ROTATION = "rotation"
        const val SATURATION = "saturation"
        const val SCREEN_BRIGHTNESS = "screenBrightness"
        const val SCREEN_SCALE = "screenScale"
        /**
         * Section names are shown to the user as group headings, in Japanese like the rest of the
         * UI text.
         */
        const val SECTION_BASIC = "表示"
        const val SECTION_CAMERA = "カメラ・追跡"
        const val SECTION_DEPTH = "立体感"
        const val SECTION_GEOMETRY = "端末の寸法"
        const val SECTION_VIEW = "視点"
        const val SHARED_PREFS = "shared_view"
        const val SMOOTHNESS = "smoothness"
        const val SOURCE = "source"
        /**
         * The numbering follows the order of SOURCE's labels: 0 "透過", 1 "写真3D", 2 "人物＋透過".
         */
        const val SOURCE_CAMERA = 0
        const val SOURCE_CUTOUT = 2
        const val SOURCE_PHOTO = 1
        const val TEMPERATURE = "temperature"
        const val THICKNESS = "thickness"
        const val TINT = "tint"
        const val VIEW_MODE = "viewMode"
        const val ZOOM = "zoom"

        /**
         * This is read without the lock in mapFor and written under the lock in init. Volatile
         * makes the assignment visible to other threads.
         */
        @Volatile
        private var sharedValues: ConcurrentHashMap<String, Float>? = null

        /**
         * Keyed by the preferences file name. It is a plain HashMap, so it is touched only inside
         * synchronized(this) in obtain.
         */
        private val instances = HashMap<String, Params>()

        /**
         * These keys live in the SHARED_PREFS file and one process-wide map, so every screen sees
         * the same value for them.
         */
        val SHARED_KEYS = setOf(
            VIEW_MODE, EYE_MODE, MARKER_SIZE, LENS_OFFSET_X, LENS_OFFSET_Y,
            SOURCE, DEPTH_STRENGTH, DEPTH_FOCUS, DEPTH_BLUR, CUTOUT_DEPTH,
        )
        val CAMERA_KEYS = setOf(CAMERA_EV, CAMERA_LOCK)

        // viewMode ごとの表示条件
        private val EYE = setOf(SeeThroughCore.VIEW_EYE)
        /**
         * Each set lists the VIEW_MODE values under which a spec is shown. TRACKING covers the two
         * modes that track a viewpoint live.
         */
        private val FIXED = setOf(SeeThroughCore.VIEW_FIXED)
        private val MARKER = setOf(SeeThroughCore.VIEW_MARKER)
        private val TRACKING = setOf(SeeThroughCore.VIEW_EYE, SeeThroughCore.VIEW_MARKER)

        // source ごとの表示条件
        private val CAMERA_ONLY = setOf(SOURCE_CAMERA, SOURCE_CUTOUT)
        /**
         * SOURCE_CUTOUT is in both sets, so both camera-only and photo-only settings appear when
         * it is selected.
         */
        private val PHOTO_ONLY = setOf(SOURCE_PHOTO, SOURCE_CUTOUT)

        /**
         * For choice settings, (max − min) / step + 1 equals the number of labels. For example,
         * ROTATION 0..270 step 90 gives 4, matching its four labels.
         */
        val SPECS = listOf(
            ParamSpec(SOURCE, "表示する内容", 0f, 2f, 1f, SECTION_BASIC,
                labels = listOf("透過", "写真3D", "人物＋透過")),
            ParamSpec(CUTOUT_DEPTH, "切り抜く奥行き", 0f, 1f, 0.01f,
                hint = "写真の人はいつも残す。下げると、その奥行きより手前の物も残る（1 で人だけ）",
                sources = setOf(SOURCE_CUTOUT)),
            ParamSpec(PLANE, "景色までの距離 (mm)", 200f, 8000f, 50f,
                hint = "画面の縁と景色の大きさがずれるときに合わせる",
                sources = CAMERA_ONLY),
            ParamSpec(DEPTH_STRENGTH, "奥行きの強さ (mm)", 0f, 1000f, 10f,
                SECTION_DEPTH, "写真のいちばん奥が、画面からどれだけ奥に見えるか。大きいほど立体的だが、輪郭が裂けやすい",
                sources = PHOTO_ONLY),
            ParamSpec(DEPTH_FOCUS, "画面の位置", 0f, 1f, 0.01f,
                hint = "1 = いちばん手前の物が画面の面に来る。小さくすると手前の物が画面から飛び出す",
                sources = PHOTO_ONLY),
            ParamSpec(DEPTH_BLUR, "ぼかしの強さ", 0f, 1f, 0.05f,
                hint = "写真の人の目（いなければ「画面の位置」）にピントを合わせ、離れるほどぼかす。0 でぼかさない",
                sources = PHOTO_ONLY),
            ParamSpec(VIEW_MODE, "視点の決め方", 0f, 3f, 1f, SECTION_VIEW,
                labels = listOf("目を追跡", "三脚", "QR", "傾き")),
            ParamSpec(EYE_MODE, "基準の目（利き目）", 0f, 2f, 1f,
                hint = "利き目を選ぶと、両目を開けたままでも自然に見える",
                labels = listOf("両目の中間", "右目", "左目"),
                viewModes = EYE),
            ParamSpec(SMOOTHNESS, "追跡の反応", 0f, 1f, 0.05f,
                hint = "止まっているのに細かく揺れるなら左（なめらか）、動き始めや止まるときに遅れるなら右（きびきび）",
                viewModes = TRACKING),
            ParamSpec(FIXED_X, "固定視点 X (mm)", -300f, 300f, 1f,
                hint = "画面中心から右が＋（画面ごとに別）",
                viewModes = FIXED, advanced = false),
            ParamSpec(FIXED_Y, "固定視点 Y (mm)", -300f, 300f, 1f,
                hint = "画面中心から上が＋（画面ごとに別）",
                viewModes = FIXED, advanced = false),
            ParamSpec(FIXED_Z, "固定視点 距離 (mm)", 100f, 3000f, 5f,
                hint = "画面から撮影レンズまで（画面ごとに別）",
                viewModes = FIXED, advanced = false),
            ParamSpec(MARKER_SIZE, "QRコードの一辺 (mm)", 10f, 150f, 0.5f,
                hint = "黒い部分の外側を定規で測る", viewModes = MARKER, advanced = false),
            ParamSpec(LENS_OFFSET_X, "QR中心→レンズ 右方向 (mm)", -100f, 100f, 0.5f,
                hint = "Find N6 側から見て", viewModes = MARKER, advanced = false),
            ParamSpec(LENS_OFFSET_Y, "QR中心→レンズ 上方向 (mm)", -100f, 100f, 0.5f,
                hint = "Find N6 側から見て", viewModes = MARKER, advanced = false),
            ParamSpec(ZOOM, "拡大率補正", 0.5f, 2f, 0.005f, SECTION_GEOMETRY),
            ParamSpec(BACK_X, "背面カメラ X (mm)", -120f, 120f, 0.5f,
                hint = "画面中心から右が＋"),
            ParamSpec(BACK_Y, "背面カメラ Y (mm)", -120f, 120f, 0.5f,
                hint = "画面中心から上が＋"),
            ParamSpec(THICKNESS, "本体の厚み (mm)", 0f, 20f, 0.5f),
            ParamSpec(FRONT_X, "前面カメラ X (mm)", -120f, 120f, 0.5f),
            ParamSpec(FRONT_Y, "前面カメラ Y (mm)", -120f, 120f, 0.5f),
            ParamSpec(IPD, "瞳孔間距離 (mm)", 50f, 75f, 0.5f,
                hint = "顔までの距離を推定する基準",
                viewModes = EYE),
            ParamSpec(SCREEN_SCALE, "画面サイズ補正", 0.8f, 1.2f, 0.005f),
            ParamSpec(GYRO, "ジャイロ手ブレ補正", 0f, 1f, 1f, SECTION_CAMERA,
                labels = listOf("オフ", "オン"), viewModes = TRACKING),
            ParamSpec(PREDICTION, "動きの先読み", 0f, 1f, 1f,
                hint = "頭を動かしているとき、画面に表示される時刻の目の位置を予測して描く（検出と表示の遅れを打ち消す）",
                labels = listOf("オフ", "オン"), viewModes = TRACKING),
            ParamSpec(DISPLAY_LATENCY, "表示までの遅れ (ms)", 0f, 100f, 5f,
                hint = "描いてから画面に出るまでの時間。頭を動かすと映像が遅れてついてくるなら大きく、行き過ぎるなら小さく",
                viewModes = TRACKING),
            ParamSpec(ROTATION, "映像の回転補正", 0f, 270f, 90f,
                hint = "背面映像が傾いて表示されるときだけ変更",
                labels = listOf("0°", "90°", "180°", "270°")),
            ParamSpec(EXPOSURE, "明るさ (EV)", -2f, 2f, 0.05f, advanced = false),
            ParamSpec(CONTRAST, "コントラスト", 0.5f, 1.5f, 0.01f, advanced = false),
            ParamSpec(SATURATION, "彩度", 0f, 2f, 0.01f, advanced = false),
            ParamSpec(TEMPERATURE, "色温度", -1f, 1f, 0.01f,
                hint = "−で青く、＋で黄色く", advanced = false),
            ParamSpec(TINT, "色かぶり", -1f, 1f, 0.01f,
                hint = "−で緑、＋でマゼンタ", advanced = false),
            ParamSpec(SCREEN_BRIGHTNESS, "画面の明るさ", 0f, 1f, 0.01f,
                hint = "0 = システム設定に従う（アプリ画面のみ）", advanced = false),
            ParamSpec(CAMERA_EV, "カメラの露出補正 (EV)", -3f, 3f, 0.1f, advanced = false),
            ParamSpec(CAMERA_LOCK, "露出・ホワイトバランス", 0f, 1f, 1f,
                hint = "撮影中のちらつきを防ぐなら「固定」",
                labels = listOf("自動", "固定"), advanced = false),
        )

        /**
         * Sections are split into basic and advanced groups; each of the five section names falls
         * in exactly one of the two.
         */
        val BASIC_SECTIONS = setOf(SECTION_BASIC, SECTION_DEPTH, SECTION_VIEW)
        val ADVANCED_SECTIONS = setOf(SECTION_GEOMETRY, SECTION_CAMERA)

        /**
         * Returns one cached instance per file name. A later call with the same name returns that
         * instance, and its defaults argument is ignored.
         */
        fun obtain(context: Context, name: String, defaults: Map<String, Float>): Params =
            synchronized(this) {
                instances.getOrPut(name) {
                    Params(
                        context.getSharedPreferences(name, Context.MODE_PRIVATE),
                        context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE),
                        defaults,
                    )
                }
            }

        /** smoothness (0..1) を 0.25..1 の帯域へ対数補間する */
        fun trackingBandwidth(smoothness: Float): Float = lerpLog(0.25f, 1f, smoothness)

        /**
         * Interpolates geometrically between a and b. Both must be positive for ln. t is clamped
         * to 0..1. For example, trackingBandwidth(0.5) = exp(ln 0.25 × 0.5) = 0.5.
         */
        private fun lerpLog(a: Float, b: Float, t: Float): Float =
            exp(ln(a.toDouble()) + (ln(b.toDouble()) - ln(a.toDouble())) * t.coerceIn(0f, 1f)).toFloat()

        /**
         * Camera positions are derived from the screen size in mm. For a 70 × 150 screen: BACK_X =
         * 35 − 15 = 20, BACK_Y = 75 − 15 = 60, FRONT_Y = 75 − 6 = 69. This map must cover every
         * key that get will be asked for.
         */
        fun defaults(screenWidthMm: Float, screenHeightMm: Float): Map<String, Float> = mapOf(
            PLANE to 2000f,
            ZOOM to 1f,
            BACK_X to screenWidthMm / 2 - 15f,
            BACK_Y to screenHeightMm / 2 - 15f,
            THICKNESS to 6f,
            FRONT_X to 0f,
            FRONT_Y to screenHeightMm / 2 - 6f,
            IPD to 63f,
            SCREEN_SCALE to 1f,
            SMOOTHNESS to 0.5f,
            GYRO to 1f,
            PREDICTION to 1f,
            DISPLAY_LATENCY to 30f,
            EYE_MODE to 1f,
            ROTATION to 0f,
            VIEW_MODE to 0f,
            FIXED_X to 0f,
            FIXED_Y to 0f,
            FIXED_Z to 500f,
            EXPOSURE to 0f,
            CONTRAST to 1f,
            SATURATION to 1f,
            TEMPERATURE to 0f,
            TINT to 0f,
            SCREEN_BRIGHTNESS to 0f,
            CAMERA_EV to 0f,
            CAMERA_LOCK to 0f,
            SOURCE to 0f,
            DEPTH_STRENGTH to 80f,
            DEPTH_FOCUS to 0.9f,
            DEPTH_BLUR to 0f,
            CUTOUT_DEPTH to 1f,
            MARKER_SIZE to 50f,
            LENS_OFFSET_X to 0f,
            LENS_OFFSET_Y to 0f,
        )
    }
}
