/*
 * Shows a bottom bar of sliders for one group of settings while the picture stays in view. It
 * starts hidden. open(kind) replaces its rows with one ParamRow per key of that group and makes
 * the bar visible. The done button hides it again and calls onClose. Each row writes its own value
 * into the shared params and passes the key to onChange.
 */
package com.lanlalio.poc

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout

/**
 * 画面下部のライブ調整バー。映像を見ながら確かめる設定だけを数本のスライダーで出す。
 * 「完了」で隠して onClose を呼ぶ（呼び出し側が保存する）。
 */
class LiveTuneDock(
    context: Context,
    private val params: Params,
    private val onChange: (String) -> Unit,
    private val onClose: () -> Unit,
) : FrameLayout(context) {

    /** 映像を見ながら合わせる設定のまとまり。 */
    enum class Kind(val title: String, val keys: List<String>) {
        /**
         * Every key listed here must be a key of Params.SPECS, because open looks each one up with
         * specOf, which throws when none matches.
         */
        SCENE("景色の位置合わせ", listOf(Params.PLANE, Params.ZOOM)),
        DEPTH("立体感", listOf(Params.DEPTH_STRENGTH, Params.DEPTH_FOCUS, Params.DEPTH_BLUR)),
        COLOR("色と明るさ",
            listOf(Params.EXPOSURE, Params.CONTRAST, Params.SATURATION, Params.TEMPERATURE, Params.TINT)),
    }

    private val title = Ui.label(context, "")
    private val rows = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    init {
        visibility = View.GONE
        isClickable = true   // 下の GL ビューにタップを通さない
        background = Ui.rounded(Ui.GLASS, Ui.dp(context, 18f).toFloat())
        val pad = Ui.dp(context, 16f)
        setPadding(pad, Ui.dp(context, 8f), pad, pad)
        val header = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(title, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(Ui.button(context, "完了", Ui.Style.PRIMARY) {
                this@LiveTuneDock.visibility = View.GONE
                onClose()
            })
        }
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(header, Ui.matchWrap())
            addView(rows, Ui.matchWrap())
        })
    }

    /** kind のスライダーを並べて表示する。 */
    fun open(kind: Kind) {
        title.text = kind.title
        // Clearing first keeps rows from piling up when open is called again; the new rows read
        // their current values as they are built.
        rows.removeAllViews()
        kind.keys.forEach { rows.addView(ParamRow(context, specOf(it), params, onChange), Ui.matchWrap()) }
        visibility = View.VISIBLE
    }
}
