/*
 * Builds styled views and drawables in code for a dark, translucent look. A shared palette and
 * typefaces feed rounded GradientDrawable backgrounds, which the button, card and seek bar helpers
 * wrap or layer. Sizes given in dp become pixels through dp(), so every helper needs a Context, or
 * a View that carries one. Each call creates new drawables, so changing one returned drawable does
 * not affect views built by other calls.
 */
package com.lanlalio.poc

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import kotlin.math.roundToInt

/** Shared dark / glass styling helpers. */
object Ui {
    val ACCENT = Color.parseColor("#5CF2E6")
    val ACCENT_DIM = Color.parseColor("#335CF2E6")
    val GLASS = Color.parseColor("#E00A0F14")
    val SURFACE = Color.parseColor("#14FFFFFF")
    val SURFACE_PRESSED = Color.parseColor("#33FFFFFF")
    val STROKE = Color.parseColor("#24FFFFFF")
    val TEXT = Color.parseColor("#E8FFFC")
    val TEXT_DIM = Color.parseColor("#8FA6AA")
    val WARN = Color.parseColor("#FFB45C")

    val MEDIUM: Typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    val MONO: Typeface = Typeface.MONOSPACE

    /**
     * Multiplies by the display density and rounds to the nearest pixel; for example, 14 dp at
     * density 2.75 gives 38.5, which rounds to 39 px.
     */
    fun dp(context: Context, v: Float): Int = (v * context.resources.displayMetrics.density).roundToInt()

    /**
     * The stroke is set only when a stroke color is passed. strokeWidth is in pixels, so callers
     * pass a value from dp().
     */
    fun rounded(color: Int, radius: Float, strokeColor: Int? = null, strokeWidth: Int = 0) =
        GradientDrawable().apply {
            cornerRadius = radius
            setColor(color)
            if (strokeColor != null) setStroke(strokeWidth, strokeColor)
        }

    /**
     * The textSize setter reads its value as sp. A null typeface leaves the TextView's default in
     * place.
     */
    fun text(
        context: Context,
        size: Float,
        color: Int = TEXT,
        typeface: Typeface? = null,
    ) = TextView(context).apply {
        textSize = size
        setTextColor(color)
        if (typeface != null) this.typeface = typeface
    }

    fun label(context: Context, value: String, size: Float = 11f, color: Int = TEXT_DIM) =
        text(context, size, color, MEDIUM).apply {
            text = value
            letterSpacing = 0.12f
        }

    enum class Style { PRIMARY, SECONDARY, GHOST, DANGER }

    fun button(context: Context, value: String, style: Style = Style.SECONDARY, onClick: () -> Unit) =
        TextView(context).apply {
            text = value
            textSize = 14f
            typeface = MEDIUM
            gravity = Gravity.CENTER
            minHeight = dp(context, 48f)
            setPadding(dp(context, 14f), dp(context, 10f), dp(context, 14f), dp(context, 10f))
            isClickable = true
            isFocusable = true
            val r = dp(context, 14f).toFloat()
            // Each style gives a pair of background drawable and text color, which is destructured
            // into bg and fg.
            val (bg, fg) = when (style) {
                Style.PRIMARY -> rounded(ACCENT, r) to Color.parseColor("#04201E")
                Style.SECONDARY -> rounded(SURFACE, r, STROKE, dp(context, 1f)) to TEXT
                Style.GHOST -> rounded(Color.TRANSPARENT, r) to ACCENT
                Style.DANGER -> rounded(
                    SURFACE,
                    r,
                    Color.parseColor("#66FFB45C"),
                    dp(context, 1f),
                ) to WARN
            }
            setTextColor(fg)
            // bg is the ripple's content. The white rounded shape, with the same radius r, acts
            // only as the mask, so the press ripple stays inside the rounded corners.
            background = RippleDrawable(
                ColorStateList.valueOf(SURFACE_PRESSED),
                bg,
                rounded(Color.WHITE, r),
            )
            setOnClickListener { onClick() }
        }

    fun styleSeekBar(seek: SeekBar) {
        seek.apply {
            progressTintList = ColorStateList.valueOf(ACCENT)
            progressBackgroundTintList = ColorStateList.valueOf(Color.parseColor("#40FFFFFF"))
            // d is the thumb's outer diameter. At density 2 the outer oval is 40 px, and the inner
            // oval (layer index 1), inset by 8 px on each side, is 24 px.
            val d = dp(context, 20f)
            val thumb = LayerDrawable(
                arrayOf<Drawable>(
                    GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(ACCENT_DIM)
                        setSize(d, d)
                    },
                    GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(ACCENT)
                        setStroke(dp(context, 2f), Color.parseColor("#04201E"))
                    },
                ),
            )
            val inset = dp(context, 4f)
            thumb.setLayerInset(1, inset, inset, inset, inset)
            setThumb(thumb)
            // Keeps the track drawn under the thumb instead of cutting a gap around it.
            splitTrack = false
            thumbOffset = d / 2
        }
    }

    /**
     * Replaces any background the view already has; the radius is in dp.
     */
    fun card(view: View, radius: Float = 18f) {
        view.apply {
            background = rounded(SURFACE, dp(context, radius).toFloat(), STROKE, dp(context, 1f))
        }
    }

    /**
     * topMargin is taken as pixels, so pass a value from dp().
     */
    fun matchWrap(topMargin: Int = 0) = ViewGroup.MarginLayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
    ).apply { this.topMargin = topMargin }
}
