/*
 * Builds a settings side panel with a fixed header and a scrolling body. The body holds action
 * buttons, then one card per section of Params.SPECS with a ParamRow for each spec, then the
 * remaining actions. Every row writes straight into params and reports through changed, which
 * re-filters the rows and then calls Actions.onParamChanged. applyFilter shows each row according
 * to shownFor and the advanced switch, and hides a section's heading and card when none of its
 * rows is left. Call refresh after params change outside the panel. specOf, shownFor and ParamRow
 * are also used by the live tune bar.
 */
package com.lanlalio.poc

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Switch
import java.math.BigDecimal
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * 右側に重ねる設定パネル。操作ボタンと、Params.SPECS の全項目を節ごとに並べる。
 *
 * 項目は今の視点方式・表示内容で絞り込み、ADVANCED_SECTIONS の節は「詳細な設定」を
 * オンにした時だけ出す（advanced = false の項目は常に出す）。
 */
class SettingsPanel(context: Context, private val params: Params, private val actions: Actions) :
    FrameLayout(context) {

    /**
     * Each button and each parameter change ends in one of these callbacks; the panel itself only
     * writes values into params.
     */
    interface Actions {
        fun onParamChanged(key: String)
        fun onCalibrate()
        fun onLiveTune(kind: LiveTuneDock.Kind)
        fun onSetWallpaper()
        fun onStopWallpaper()
        fun onCycleBackCamera()
        fun onCycleFrontCamera()
        fun onCopyEyeToFixed()
        fun onPickPhoto()
        fun onClose()
        fun onShowLicenses()
        fun onReset()
    }

    /** 節の見出しと、その項目を収めたカード。 */
    private class Section(val title: String, val label: View, val card: LinearLayout) {
        val rows = mutableListOf<ParamRow>()
    }

    /**
     * Kept in the order of Params.SPECS; applyFilter walks them to set the visibility of rows,
     * headings and cards.
     */
    private val sections = mutableListOf<Section>()
    /**
     * Added to the body at most once, just before the first section named in ADVANCED_SECTIONS;
     * flipping it re-runs the filter.
     */
    private val advancedSwitch = Switch(context).apply {
        text = "詳細な設定を表示"
        textSize = 14f
        setTextColor(Ui.TEXT)
        setOnCheckedChangeListener { _, _ -> applyFilter() }
    }

    init {
        setBackgroundColor(Ui.GLASS)
        isClickable = true   // 下の GL ビューにタップを通さない
        val pad = Ui.dp(context, 16f)
        val body = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, 0, pad, pad)
        }
        fun heading(title: String) =
            Ui.label(context, title).also { body.addView(it, Ui.matchWrap(Ui.dp(context, 20f))) }
        fun action(text: String, style: Ui.Style = Ui.Style.SECONDARY, onClick: () -> Unit) =
            body.addView(Ui.button(context, text, style, onClick), Ui.matchWrap(Ui.dp(context, 8f)))

        heading("操作")
        action("ガイド付き調整", Ui.Style.PRIMARY, actions::onCalibrate)
        LiveTuneDock.Kind.values().forEach { kind ->
            action("映像を見ながら調整：${kind.title}") { actions.onLiveTune(kind) }
        }
        action("この壁紙を設定", Ui.Style.PRIMARY, actions::onSetWallpaper)
        action("壁紙を停止", Ui.Style.DANGER, actions::onStopWallpaper)
        action("背面カメラを切り替え", onClick = actions::onCycleBackCamera)
        action("前面カメラを切り替え", onClick = actions::onCycleFrontCamera)
        action("今の視点を固定視点にする", onClick = actions::onCopyEyeToFixed)
        action("写真を選ぶ", onClick = actions::onPickPhoto)

        // 節の順は SPECS の順。section が null の項目は直前の節に続く
        Params.SPECS.forEach { spec ->
            val title = spec.section
            // A spec with a section title starts a new card, and a null title joins the previous
            // card. The very first spec is the exception: it always gets a section, with an empty
            // title if its own is null. For example, specs A("X"), B(null), C("Y") give card X
            // holding A and B, then card Y holding C.
            if (title != null || sections.isEmpty()) {
                // 詳細な節の手前にスイッチを置く
                if (title in Params.ADVANCED_SECTIONS && advancedSwitch.parent == null) {
                    body.addView(advancedSwitch, Ui.matchWrap(Ui.dp(context, 20f)))
                }
                val card = LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(pad, Ui.dp(context, 4f), pad, Ui.dp(context, 4f))
                    Ui.card(this)
                }
                val label = heading(title.orEmpty())
                body.addView(card, Ui.matchWrap(Ui.dp(context, 8f)))
                sections += Section(title.orEmpty(), label, card)
            }
            val row = ParamRow(context, spec, params, ::changed)
            // Each row is also kept in its section's list so refresh and applyFilter can reach it.
            sections.last().run { card.addView(row, Ui.matchWrap()); rows += row }
        }

        heading("その他")
        action("ライセンス", Ui.Style.GHOST, actions::onShowLicenses)
        action("初期値に戻す", Ui.Style.DANGER, actions::onReset)

        val header = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(pad, Ui.dp(context, 8f), Ui.dp(context, 4f), 0)
            addView(Ui.text(context, 18f, typeface = Ui.MEDIUM).apply { text = "設定" },
                LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(Ui.button(context, "閉じる", Ui.Style.GHOST, actions::onClose))
        }
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(header, Ui.matchWrap())
            // Height 0 with weight 1 gives the scroll view all the space below the header, so the
            // close button stays in place while the body scrolls.
            addView(ScrollView(context).apply { addView(body) }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        })
        // Runs once at the end, so the first layout already matches the current view mode and
        // source, with the switch off.
        applyFilter()
    }

    /** 全項目の値と絞り込みを読み直す。 */
    fun refresh() {
        // Values are reloaded before filtering, since VIEW_MODE or SOURCE may have changed outside
        // the panel.
        sections.forEach { s -> s.rows.forEach { it.load() } }
        applyFilter()
    }

    private fun changed(key: String) {
        // Only these two keys change what shownFor accepts, so only they re-run the filter, and
        // they do so before the callback.
        if (key == Params.VIEW_MODE || key == Params.SOURCE) applyFilter()
        actions.onParamChanged(key)
    }

    /** 視点方式・表示内容・詳細スイッチで項目を出し分け、項目の無い節は見出しごと隠す。 */
    private fun applyFilter() {
        sections.forEach { s ->
            val advancedOnly = s.title in Params.ADVANCED_SECTIONS && !advancedSwitch.isChecked
            s.rows.forEach { row ->
                val shown = row.spec.shownFor(params) && !(advancedOnly && row.spec.advanced)
                row.visibility = if (shown) View.VISIBLE else View.GONE
            }
            // A section whose rows are all hidden loses both its heading and its card, so no empty
            // card is left.
            val any = if (s.rows.any { it.visibility == View.VISIBLE }) View.VISIBLE else View.GONE
            s.label.visibility = any
            s.card.visibility = any
        }
    }
}

/** 今の視点方式（viewMode）と表示内容（source）でこの項目を使うか。 */
internal fun ParamSpec.shownFor(params: Params): Boolean =
    (viewModes == null || params[Params.VIEW_MODE].roundToInt() in viewModes) &&
        (sources == null || params[Params.SOURCE].roundToInt() in sources)

/**
 * Throws NoSuchElementException when no spec has this key.
 */
internal fun specOf(key: String): ParamSpec = Params.SPECS.first { it.key == key }

/**
 * 1 項目の行：名前と値、スライダー（labels があれば選択ボタンの並び）、ヒント。
 * 設定パネル・ライブ調整バー・ガイド付き調整で共用する。
 */
internal class ParamRow(
    context: Context,
    val spec: ParamSpec,
    private val params: Params,
    private val onChange: (String) -> Unit,
) : LinearLayout(context) {
    private val title = Ui.text(context, 13f)
    private val seek = SeekBar(context)
    private val choices = LinearLayout(context)
    /** 値の表示桁数は刻みに合わせる（0.005 なら 3 桁、50 なら 0 桁）。 */
    private val decimals = BigDecimal(spec.step.toString()).stripTrailingZeros().scale().coerceAtLeast(0)

    init {
        orientation = VERTICAL
        setPadding(0, Ui.dp(context, 8f), 0, Ui.dp(context, 8f))
        addView(title)
        if (spec.labels == null) {
            Ui.styleSeekBar(seek)
            // The bar counts whole steps from min: min 0, max 1 and step 0.05 give max 20, and
            // progress 7 stands for 0.35.
            seek.max = ((spec.max - spec.min) / spec.step).roundToInt()
            seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // load() からの書き戻しは fromUser = false なので反応しない
                override fun onProgressChanged(s: SeekBar, progress: Int, fromUser: Boolean) {
                    if (fromUser) set(spec.min + progress * spec.step)
                }
                override fun onStartTrackingTouch(s: SeekBar) {}
                override fun onStopTrackingTouch(s: SeekBar) {}
            })
            addView(seek, Ui.matchWrap(Ui.dp(context, 4f)))
        } else {
            addView(choices, Ui.matchWrap(Ui.dp(context, 6f)))
        }
        spec.hint?.let { hint ->
            addView(Ui.text(context, 11f, Ui.TEXT_DIM).apply { text = hint }, Ui.matchWrap(Ui.dp(context, 4f)))
        }
        // Loads at once, so the row is built already showing the current value.
        load()
    }

    /**
     * The value is written first and the row is redrawn from params; only then is onChange called,
     * so listeners read the new value.
     */
    private fun set(value: Float) {
        params[spec.key] = value
        load()
        onChange(spec.key)
    }

    /** params の今の値を表示に反映する。 */
    fun load() {
        val value = params[spec.key]
        val labels = spec.labels
        if (labels == null) {
            // For example, with decimals 2 and value 0.5 the title reads the label, two spaces,
            // then 0.50.
            title.text = "%s  %.${decimals}f".format(spec.label, value)
            seek.progress = ((value - spec.min) / spec.step).roundToInt()
            return
        }
        title.text = spec.label
        // 選択中のボタンだけ PRIMARY にするため作り直す
        choices.removeAllViews()
        // Label i stands for min + i * step, so the labels start at min and go up one step each.
        labels.forEachIndexed { i, label ->
            val v = spec.min + i * spec.step
            // A button is highlighted when the value lies strictly within half a step of its own
            // value; the values are a whole step apart, so at most one button matches.
            val style = if (abs(value - v) < spec.step / 2) Ui.Style.PRIMARY else Ui.Style.SECONDARY
            choices.addView(
                Ui.button(context, label, style) { set(v) }.apply {
                    // 狭い幅に並ぶので左右の余白を詰める
                    setPadding(Ui.dp(context, 4f), paddingTop, Ui.dp(context, 4f), paddingBottom)
                },
                LayoutParams(0, WRAP_CONTENT, 1f).apply {
                    // The gap goes only between buttons, so the first button lines up with the
                    // row's start edge.
                    if (i > 0) marginStart = Ui.dp(context, 6f)
                },
            )
        }
    }
}
