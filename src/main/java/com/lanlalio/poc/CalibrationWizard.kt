package com.lanlalio.poc

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout

/**
 * 全画面のガイド付き調整。画面の大きさ → 顔までの距離 → 景色の位置合わせ の順に進み、
 * 最後まで進むと校正済みにして保存する。どの手順でも今の視点を表示し続ける。
 */
class CalibrationWizard(context: Context, private val host: Host) : FrameLayout(context) {

    interface Host {
        val params: Params
        val screenMm: Pair<Float, Float>
        fun currentEye(): FloatArray
        fun recentRawDistance(): Float?
        fun clearRawDistances()
        fun onParamsChanged()
        fun onWizardClosed()
    }

    /**
     * 手順と、その手順で動かす項目。最初の項目が今の視点方式・表示内容で使われない手順は飛ばす
     * （目を追跡しない時の距離、写真3D の時の景色合わせ）。
     */
    private enum class Step(val title: String, val guide: String, val keys: List<String>) {
        SIZE("画面の大きさ",
            "定規の 0 を画面の左端に当て、上の目盛りが定規と一致するまで「画面サイズ補正」を動かしてください",
            listOf(Params.SCREEN_SCALE)),
        DISTANCE("顔までの距離",
            "定規で目から画面まで ${KNOWN_DISTANCE_MM.toInt()} mm 離して端末を持ち、画面をまっすぐ見たまま「測る」を押してください",
            listOf(Params.IPD)),
        SCENE("景色の位置合わせ",
            "画面の縁の外に見える景色と画面の中の景色がつながって見えるように、距離と拡大率を合わせてください",
            listOf(Params.PLANE, Params.ZOOM)),
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var steps = listOf<Step>()
    private var index = 0
    private val rows = mutableListOf<ParamRow>()

    private val stepTitle = Ui.label(context, "", 12f, Ui.ACCENT)
    private val guide = Ui.text(context, 14f)
    private val controls = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val message = Ui.text(context, 13f)
    private val eyeText = Ui.text(context, 12f, Ui.TEXT_DIM, Ui.MONO)
    private val back = Ui.button(context, "戻る") { show(index - 1) }
    private val next = Ui.button(context, "次へ", Ui.Style.PRIMARY) {
        if (index < steps.lastIndex) show(index + 1) else complete()
    }

    /** 画面の上端に、今の画面サイズ補正で 1 mm 刻みの目盛りを描く。 */
    private val ruler = object : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Ui.ACCENT
            strokeWidth = Ui.dp(context, 1f).toFloat()
            textSize = Ui.dp(context, 12f).toFloat()
        }

        override fun onDraw(canvas: Canvas) {
            // 画面の実寸は screenMm × screenScale なので、1 mm は width ÷ その幅 px
            val pxPerMm = width / (host.screenMm.first * host.params[Params.SCREEN_SCALE])
            if (!(pxPerMm > 0f)) return   // 配置前
            val top = Ui.dp(context, 56f).toFloat()
            var mm = 0
            while (mm * pxPerMm <= width) {
                val x = mm * pxPerMm
                val len = Ui.dp(context, if (mm % 10 == 0) 24f else if (mm % 5 == 0) 16f else 10f)
                canvas.drawLine(x, top, x, top + len, paint)
                if (mm % 10 == 0) canvas.drawText(if (mm == 0) "cm" else "${mm / 10}", x + 4f, top + len + paint.textSize, paint)
                mm++
            }
        }
    }

    private val eyeLoop = object : Runnable {
        override fun run() {
            val (x, y, z) = host.currentEye()
            eyeText.text = "視点  x %+4.0f  y %+4.0f  z %4.0f mm".format(x, y, z)
            mainHandler.postDelayed(this, 200)
        }
    }

    /** 「測る」から少し待って集めた距離の中央値で瞳孔間距離を直す。 */
    private val measureDone = Runnable {
        val d = host.recentRawDistance()
        if (d == null) {
            say("顔が見つかりません。前面カメラに顔が映るようにして、もう一度「測る」を押してください", Ui.WARN)
            return@Runnable
        }
        // 推定距離は瞳孔間距離に比例するので、実距離との比で直す
        val spec = specOf(Params.IPD)
        host.params[Params.IPD] = (host.params[Params.IPD] * KNOWN_DISTANCE_MM / d).coerceIn(spec.min, spec.max)
        host.onParamsChanged()
        rows.forEach { it.load() }
        say("瞳孔間距離を %.1f mm にしました（測った距離 %.0f mm）".format(host.params[Params.IPD], d), Ui.ACCENT)
    }

    init {
        visibility = View.GONE
        isClickable = true   // 下の GL ビューにタップを通さない
        addView(ruler, LayoutParams(MATCH_PARENT, MATCH_PARENT))
        val pad = Ui.dp(context, 16f)
        val buttons = LinearLayout(context).apply {
            addView(Ui.button(context, "閉じる", Ui.Style.GHOST) { close() })
            addView(View(context), LinearLayout.LayoutParams(0, 0, 1f))
            addView(back)
            addView(next, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = Ui.dp(context, 8f) })
        }
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            background = Ui.rounded(Ui.GLASS, Ui.dp(context, 18f).toFloat(), Ui.STROKE, Ui.dp(context, 1f))
            addView(stepTitle, Ui.matchWrap())
            addView(guide, Ui.matchWrap(Ui.dp(context, 6f)))
            addView(controls, Ui.matchWrap(Ui.dp(context, 8f)))
            addView(message, Ui.matchWrap(Ui.dp(context, 4f)))
            addView(eyeText, Ui.matchWrap(Ui.dp(context, 8f)))
            addView(buttons, Ui.matchWrap(Ui.dp(context, 8f)))
        }
        addView(card, LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM).apply {
            val m = Ui.dp(context, 12f)
            setMargins(m, m, m, m)
        })
    }

    /** 最初の手順から表示する。 */
    fun start() {
        steps = Step.values().filter { specOf(it.keys[0]).shownFor(host.params) }
        visibility = View.VISIBLE
        show(0)
        mainHandler.removeCallbacks(eyeLoop)
        mainHandler.post(eyeLoop)
    }

    private fun show(i: Int) {
        index = i
        val step = steps[i]
        mainHandler.removeCallbacks(measureDone)
        stepTitle.text = "${i + 1} / ${steps.size}  ${step.title}"
        guide.text = step.guide
        message.text = ""
        controls.removeAllViews()
        rows.clear()
        if (step == Step.DISTANCE) {
            controls.addView(Ui.button(context, "測る", Ui.Style.PRIMARY) { measure() }, Ui.matchWrap())
        }
        step.keys.forEach { key ->
            val row = ParamRow(context, specOf(key), host.params) {
                host.onParamsChanged()
                ruler.invalidate()
            }
            rows += row
            controls.addView(row, Ui.matchWrap())
        }
        ruler.visibility = if (step == Step.SIZE) View.VISIBLE else View.GONE
        ruler.invalidate()
        // 景色合わせでは後ろの映像を見せる
        setBackgroundColor(if (step == Step.SCENE) Color.TRANSPARENT else Ui.GLASS)
        back.visibility = if (i > 0) View.VISIBLE else View.INVISIBLE
        next.text = if (i == steps.lastIndex) "完了" else "次へ"
    }

    private fun measure() {
        host.clearRawDistances()
        say("測定中…", Ui.TEXT)
        mainHandler.removeCallbacks(measureDone)
        mainHandler.postDelayed(measureDone, MEASURE_MS)
    }

    private fun say(text: String, color: Int) {
        message.text = text
        message.setTextColor(color)
    }

    private fun complete() {
        host.params.calibrated = true
        host.params.save()
        close()
    }

    private fun close() {
        visibility = View.GONE
        mainHandler.removeCallbacks(eyeLoop)
        mainHandler.removeCallbacks(measureDone)
        host.onWizardClosed()
    }

    private companion object {
        /** 距離の手順で定規で合わせる目から画面までの距離 (mm)。 */
        const val KNOWN_DISTANCE_MM = 300f
        /** 「測る」から距離を読むまでの時間。この間の検出が中央値に入る。 */
        const val MEASURE_MS = 1500L
    }
}
