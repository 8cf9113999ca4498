/*
 * Hosts the see-through view: a full-screen GL surface drawn by the SeeThroughCore renderer, with
 * a status readout, a bottom live-tune dock, a right-side settings panel and a calibration wizard
 * stacked above it in one FrameLayout. Panel actions and dock changes all go through
 * onParamChanged, which pushes each change into the core, the camera service and the window
 * brightness, and batches saves. onResume starts a per-frame view-rect tracker, GL rendering, the
 * core and a 200 ms status loop, and onPause stops them and saves params. The view rect is
 * measured against the display bounds and rotation recorded in onCreate, and a change to either
 * recreates the Activity. Photo imports run on a worker thread, and the importingPhoto flag links
 * them to the status text and the picker.
 */
package com.lanlalio.poc

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.opengl.GLSurfaceView
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.ext.SdkExtensions
import android.provider.MediaStore
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.Choreographer
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

/**
 * 透過3D壁紙の設定・起動画面。
 *
 * カメラ状態の確認・キャリブレーション・視差調整を行い、
 * 「この壁紙を設定」でアプリをライブ壁紙として登録する。
 * 壁紙として使っている間は CameraForegroundService でカメラを動かす。
 */
class MainActivity : Activity() {

    companion object {
        private const val TAG = "MainActivity"
        private const val REQUEST_CAMERA = 1
        private const val REQUEST_PHOTO = 2
        /**
         * Key in the "window" preferences for the last measured floating scale;
         * DEFAULT_FLOATING_SCALE is used until a scale has been saved.
         */
        private const val KEY_FLOATING_SCALE = "floatingScale"
        private const val DEFAULT_FLOATING_SCALE = 0.55f
        /** 壁紙停止ダイアログを開いて起動する用の Intent extra。 */
        const val EXTRA_SHOW_STOP_DIALOG = "show_stop_dialog"
    }

    /**
     * Main-thread handler for the status loop, the batched save and the result of a photo import.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private lateinit var core: SeeThroughCore

    private lateinit var glView: GLSurfaceView
    private lateinit var statusView: TextView
    private lateinit var panel: SettingsPanel
    private lateinit var wizard: CalibrationWizard
    private lateinit var liveTune: LiveTuneDock

    /**
     * Reads through to core on every access, so it can only be used after onCreate has assigned
     * core.
     */
    private val params: Params get() = core.params
    /**
     * Set on the main thread before the import thread starts and cleared through mainHandler when
     * it ends; it blocks a second pick and switches the status text to "estimating".
     */
    private var importingPhoto = false
    /**
     * Stops a second stop dialog from opening (onCreate and onNewIntent can both ask for one) and
     * keeps onResume from touching the camera service while the dialog is up.
     */
    private var stopDialogShowing = false

    /** フローティングウィンドウの縮小率を保存する。 */
    private val windowPrefs by lazy { getSharedPreferences("window", MODE_PRIVATE) }
    /**
     * Created on first use; its callback stores the measured scale, marks it as measured and saves
     * it so a later launch in the same floating layout starts from it.
     */
    private val scaleProbe by lazy {
        WindowScaleProbe(windowManager) { scale ->
            windowScale = scale
            // Once set, updateViewRect stops replacing windowScale with the saved preference
            // value.
            windowScaleMeasured = true
            // 同じフローティング配置なら次回起動からプローブ完了前でも正しく出す
            windowPrefs.edit().putFloat(KEY_FLOATING_SCALE, scale).apply()
        }
    }
    /**
     * Maximum window bounds and rotation in degrees captured in onCreate; updateViewRect does
     * nothing while it is null, and onConfigurationChanged recreates the Activity when the current
     * pair differs.
     */
    private var configuredDisplay: Pair<Rect, Int>? = null
    /**
     * Reused buffer for getLocationOnScreen so the per-frame tracker does not allocate.
     */
    private val viewLocation = IntArray(2)
    /** renderer の viewRect を現在のウィンドウ位置から更新するコールバック。 */
    private val viewRectTracker = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            updateViewRect()
            // Re-posts itself, so the rect is recomputed on every frame until onPause removes the
            // callback.
            Choreographer.getInstance().postFrameCallback(this)
        }
    }
    /**
     * Floating state the probe was last set up for; null never equals true or false, so the first
     * frame after onResume always sets the probe up again.
     */
    private var scaleProbeFloating: Boolean? = null
    /** 実測したウィンドウの縮小率。未計測の間は前回保存した値。 */
    private var windowScale = 1f
    /**
     * False means windowScale is either 1 (full window) or a saved or default guess, not a
     * measurement.
     */
    private var windowScaleMeasured = false

    /**
     * Gives the wizard read access to params and eye data in the core, and lets it push render
     * updates.
     */
    private val wizardHost = object : CalibrationWizard.Host {
        override val params: Params get() = this@MainActivity.params
        override val screenMm get() = core.screenMm
        override fun currentEye() = core.eyeAt()
        override fun recentRawDistance() = core.recentRawDistance()
        override fun clearRawDistances() = core.clearRawDistances()
        override fun onParamsChanged() = core.updateRenderState()
        // openWizard hid the status view; restore it and refresh the panel so it shows values the
        // wizard changed.
        override fun onWizardClosed() {
            statusView.visibility = View.VISIBLE
            panel.refresh()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display on while the Activity is in front.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // ノッチ・穴あき部分にも描画する
        window.attributes = window.attributes.apply {
            // Lets the window extend under display cutouts on every edge.
            layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        }

        // 表示の基準は最大ウィンドウ領域
        val windowSize = windowManager.currentWindowMetrics.bounds
        // The maximum bounds are the reference for the core and the view rect; the current bounds
        // above are only used for the panel width.
        val displaySize = windowManager.maximumWindowMetrics.bounds
        val metrics = resources.displayMetrics

        // 構成時の状態を保持し、構成変更時にこれと比較する
        configuredDisplay = displaySize to displayRotation()

        // The core gets the full display size in pixels, the x and y dpi for the physical size,
        // and the rotation in degrees.
        core = SeeThroughCore(this).apply {
            configure(displaySize.width(), displaySize.height(),
                      metrics.xdpi, metrics.ydpi, displayRotation())
        }

        // OpenGL ES 2 surface that asks to keep its EGL context across onPause and redraws
        // continuously.
        glView = GLSurfaceView(this).apply {
            setEGLContextClientVersion(2)
            preserveEGLContextOnPause = true
            setRenderer(core.renderer)
            renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
            // A tap anywhere on the picture opens or closes the settings panel.
            setOnClickListener { togglePanel() }
        }
        wizard = CalibrationWizard(this, wizardHost)

        // カメラ状態表示（左下・自動更新）。半透明の黒地で画面の像と区別しやすくする
        statusView = Ui.text(this, 10.5f, Ui.TEXT, Ui.MONO).apply {
            setPadding(Ui.dp(context, 12f), Ui.dp(context, 10f), Ui.dp(context, 12f), Ui.dp(context, 10f))
            setLineSpacing(0f, 1.25f)
            // Semi-transparent dark fill with rounded corners and a 1 dp stroke.
            background = Ui.rounded(Color.parseColor("#990A0F14"), Ui.dp(context, 14f).toFloat(), Ui.STROKE, Ui.dp(context, 1f))
        }

        // 画面下部に出るライブ調整バー。閉じるとステータス表示を戻して保存する
        liveTune = LiveTuneDock(this, params, ::onParamChanged) {
            // The dock's close callback: show the status again and store the tuned values.
            statusView.visibility = View.VISIBLE
            params.save()
        }

        // Every panel control is routed to a method of this Activity or to the core.
        panel = SettingsPanel(this, params, object : SettingsPanel.Actions {
            override fun onParamChanged(key: String) = this@MainActivity.onParamChanged(key)
            override fun onCalibrate() = openWizard()
            override fun onLiveTune(kind: LiveTuneDock.Kind) {
                togglePanel(false)   // パネルが下の調整バーを隠したままにしない
                statusView.visibility = View.GONE
                liveTune.open(kind)
            }
            override fun onSetWallpaper() = setAsWallpaper()
            override fun onStopWallpaper() = showStopDialog()
            override fun onCycleBackCamera() = core.cycleBackCamera()
            override fun onCycleFrontCamera() = core.cycleFrontCamera()
            override fun onCopyEyeToFixed() = copyEyeToFixedViewpoint()
            override fun onPickPhoto() = pickPhoto()
            override fun onClose() = togglePanel(false)
            override fun onShowLicenses() {
                // A missing or unreadable asset becomes the dialog text instead of an exception.
                val text = try {
                    assets.open("licenses.txt").bufferedReader().use { it.readText() }
                } catch (e: Exception) {
                    "ライセンスを読み込めませんでした: ${e.message}"
                }
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("ライセンス")
                    .setMessage(text)
                    .setPositiveButton("閉じる", null)
                    .show()
            }
            // Reset only runs after the user confirms.
            override fun onReset() {
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("初期値に戻す")
                    .setMessage("この画面の調整値（キャリブレーション結果を含む）と、全画面共通の視点の設定を初期値に戻します。")
                    .setPositiveButton("戻す") { _, _ -> resetParams() }
                    .setNegativeButton("キャンセル", null)
                    .show()
            }
        })

        panel.visibility = View.GONE
        // Pads the panel left, top and right by the cutout insets so controls stay clear of it;
        // the bottom is left unpadded and the insets are passed on unchanged.
        panel.setOnApplyWindowInsetsListener { v, insets ->
            val cutout = insets.getInsetsIgnoringVisibility(
                WindowInsets.Type.displayCutout(),
            )
            v.setPadding(cutout.left, cutout.top, cutout.right, 0)
            insets
        }

        // Children drawn later sit on top, so the order gives GL view < status < dock < panel <
        // wizard.
        setContentView(FrameLayout(this).apply {
            addView(glView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            addView(statusView, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM or Gravity.START).apply {
                val statusPad = Ui.dp(context, 14f)
                setMargins(statusPad, statusPad, statusPad, statusPad)
            })
            // ライブ調整バーは画面下。設定パネルより先に追加するのでパネルの下になる
            addView(liveTune, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
            // The panel is anchored to the right edge; its width comes from panelWidth and is
            // updated on configuration changes.
            addView(panel, FrameLayout.LayoutParams(panelWidth(windowSize.width()), MATCH_PARENT, Gravity.END))
            addView(wizard, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))   // 校正モーダルは最前面
        })

        // システムバーを隠す
        window.insetsController?.apply {
            // Hides status and navigation bars; a swipe shows them temporarily.
            hide(WindowInsets.Type.systemBars())
            systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }

        // Applies the saved brightness before the first frame.
        applyScreenBrightness()
        // On Android 13 and later the notification permission is requested too; whatever the
        // answer, onRequestPermissionsResult asks the core to try starting cameras.
        if (!hasCameraPermission()) {
            requestPermissions(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    arrayOf(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
                else arrayOf(Manifest.permission.CAMERA),
                REQUEST_CAMERA,
            )
        }
        // A stop request takes precedence: the wizard for an uncalibrated setup is not opened
        // then.
        if (intent?.getBooleanExtra(EXTRA_SHOW_STOP_DIALOG, false) == true) {
            showStopDialog()
        } else if (!params.calibrated) {
            openWizard()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Handles the stop request when the running Activity receives a new Intent.
        if (intent.getBooleanExtra(EXTRA_SHOW_STOP_DIALOG, false)) {
            showStopDialog()
        }
    }

    /** 幅 600dp 未満ならパネルは全幅、それ以上なら半分の幅。 */
    private fun panelWidth(windowWidthPx: Int): Int {
        // Converts pixels to dp with the display density.
        val widthDp = windowWidthPx / resources.displayMetrics.density
        // Example: 1080 px at density 2.625 is about 411 dp, so the panel is full width. 2208 px at
        // density 2.0 is 1104 dp, so the panel is 1104 px.
        return if (widthDp < 600f) MATCH_PARENT else (windowWidthPx * 0.5f).toInt()
    }

    /** 現在のウィンドウが最大サイズでないか（分割画面・フローティング）。 */
    private fun isFloating(): Boolean = windowManager.currentWindowMetrics.bounds != windowManager.maximumWindowMetrics.bounds

    /** フローティング時だけ GL ビューのウィンドウで縮小率を実測する。 */
    private fun updateScaleProbe() {
        // The token is null until the GL view is attached to a window, and then the probe is
        // stopped instead.
        val token = glView.windowToken
        if (isFloating() && token != null) {
            scaleProbe.start(token)
        } else {
            scaleProbe.stop()
            // Forces updateViewRect back to the saved value or 1 instead of an old measurement.
            windowScaleMeasured = false
        }
    }

    /** GL ビューの画面上の範囲を、構成時の表示領域に対する比率で renderer に渡す。
     *  ぴったりフルスクリーンの時は 0→1。 */
    private fun updateViewRect() {
        // Nothing can be computed before onCreate has recorded the display.
        val displaySize = configuredDisplay?.first ?: return
        // The GL view has no size before its first layout, and an empty display rect would divide
        // by zero.
        if (glView.width == 0 || displaySize.isEmpty) return

        val floating = isFloating()
        // Starts or stops the probe only when the floating state changes, not on every frame.
        if (scaleProbeFloating != floating) {
            scaleProbeFloating = floating
            updateScaleProbe()
        }
        // 既定値は前回実測していれば Prefs に残っている値
        if (!floating) { windowScale = 1f; windowScaleMeasured = false }
        else if (!windowScaleMeasured) windowScale = windowPrefs.getFloat(KEY_FLOATING_SCALE, DEFAULT_FLOATING_SCALE)
        // The rect is [left, bottom, width, height] as fractions of the display, with y counted up
        // from the bottom as in GL; the window origin stays unscaled, but the view's offset inside
        // the window and its size are multiplied by s. Example: display 1080×2400, window at (100,
        // 200), view at the same point, size 1080×2400, s = 0.5 gives x = 100/1080 ≈ 0.093, y = 1
        // − 200/2400 − 0.5 ≈ 0.417, w = h = 0.5.
        val cur = windowManager.currentWindowMetrics.bounds
        glView.getLocationOnScreen(viewLocation)
        val s = windowScale
        val dw = displaySize.width().toFloat()
        val dh = displaySize.height().toFloat()
        val v = floatArrayOf(
            (cur.left + (viewLocation[0] - cur.left) * s - displaySize.left) / dw,
            1f - ((cur.top + (viewLocation[1] - cur.top) * s - displaySize.top) / dh) -
                glView.height * s / dh,
            glView.width * s / dw,
            glView.height * s / dh,
        )
        // Assigns only when a value changed, so the renderer does not get a new array on every
        // frame.
        if (!v.contentEquals(core.renderer.viewRect)) {
            core.renderer.viewRect = v
        }
    }

    override fun onResume() {
        super.onResume()
        // Starts per-frame rect tracking, then GL, the core and the status loop; onPause undoes
        // these.
        Choreographer.getInstance().postFrameCallback(viewRectTracker)
        glView.onResume()
        core.start()
        mainHandler.post(statusLoop)
        // 停止ダイアログ表示中はカメラサービスに触らない
        if (!stopDialogShowing) updateCameraService()
    }

    override fun onPause() {
        // Stops the tracker and probe first; a null floating state makes the next onResume set the
        // probe up again.
        Choreographer.getInstance().removeFrameCallback(viewRectTracker)
        scaleProbe.stop()
        scaleProbeFloating = null
        mainHandler.removeCallbacks(statusLoop)
        core.stop()
        glView.onPause()
        // Params are saved on every pause so changes survive even if no save is pending.
        params.save()
        super.onPause()
    }

    override fun onDestroy() {
        // Frees the core's resources when the Activity is destroyed.
        core.release()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Called whether or not permission was granted; the core decides what it can start.
        core.maybeStartCameras()
    }

    /**
     * Rebuilds the status text every 200 ms until onPause removes the callback.
     */
    private val statusLoop = object : Runnable {
        override fun run() {
            updateStatus()
            mainHandler.postDelayed(this, 200)
        }
    }

    /** 表示の回転角（度）。 */
    private fun displayRotation(): Int = (display?.rotation ?: 0) * 90

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val configured = configuredDisplay
        // A different maximum window size or rotation invalidates the core's display setup, so the
        // Activity is rebuilt; otherwise only the panel width follows the new window width.
        if (configured == null || (windowManager.maximumWindowMetrics.bounds to displayRotation()) != configured) {
            recreate()
            return
        }
        (panel.layoutParams as FrameLayout.LayoutParams).apply {
            width = panelWidth(windowManager.currentWindowMetrics.bounds.width())
            panel.layoutParams = this
        }
    }

    private fun hasCameraPermission() =
        checkSelfPermission(Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

    /** このアプリの透過壁紙が現在設定されているか。 */
    private fun isOurWallpaperActive(): Boolean {
        // wallpaperInfo is null for a static wallpaper, so the result is then false.
        val info = WallpaperManager.getInstance(this).wallpaperInfo
        return info?.serviceName == SeeThroughWallpaperService::class.java.name
    }

    /**
     * 透過壁紙の停止確認ダイアログ。
     * 標準の壁紙に戻すか、壁紙設定で選び直してもらう。
     */
    private fun showStopDialog() {
        // Ignores a repeat request while the dialog is showing; the dismiss listener clears the
        // flag.
        if (stopDialogShowing) return
        stopDialogShowing = true
        AlertDialog.Builder(this)
            .setTitle("透過・3D壁紙を停止")
            .setMessage(
                "カメラを停止し、壁紙を変更します。\n" +
                    "以前の壁紙は Android の制限で自動では戻せないため、" +
                    "標準の壁紙に戻すか、壁紙設定で選び直してください。\n" +
                    "※ 折りたたみ端末は内側と外側の画面で壁紙が別なので、" +
                    "もう一方の画面でも同じ操作をしてください。",
            )
            .setPositiveButton("標準の壁紙に戻す") { _, _ -> restoreDefaultWallpaper() }
            .setNeutralButton("壁紙を選び直す") { _, _ -> chooseWallpaper() }
            .setNegativeButton("キャンセル", null)
            .setOnDismissListener { stopDialogShowing = false }
            .show()
    }

    /** カメラサービスを止め、ホーム画面の壁紙を標準に戻す。 */
    private fun restoreDefaultWallpaper() {
        // The camera service stops first; the wallpaper is cleared on a worker thread and checked
        // again afterwards.
        CameraForegroundService.stop(this)
        Thread {
            val msg = try {
                // FLAG_SYSTEM clears only the home screen wallpaper.
                WallpaperManager.getInstance(this).clear(WallpaperManager.FLAG_SYSTEM)
                // Still active after the clear means the see-through wallpaper is set on the other
                // screen of a foldable.
                if (isOurWallpaperActive()) {
                    "まだ透過・3D壁紙が設定されています（もう一方の画面で同じ操作をしてください）"
                } else "標準の壁紙に戻しました"
            } catch (e: Exception) {
                "壁紙を戻せませんでした: ${e.message}"
            }
            // The toast must be shown from the UI thread.
            runOnUiThread {
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
            }
        }.start()
    }

    /** カメラサービスを止め、システムの壁紙設定で選び直してもらう。 */
    private fun chooseWallpaper() {
        // Stops the camera before handing the choice to any app that handles ACTION_SET_WALLPAPER.
        CameraForegroundService.stop(this)
        try {
            startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_SET_WALLPAPER),
                    "壁紙を選ぶアプリ",
                ),
            )
        } catch (e: Exception) {
            // Shown when no app can take the chooser Intent or it fails to start.
            Toast.makeText(this, "壁紙設定を開けませんでした", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * 壁紙として使っている時だけ、カメラが必要かと権限に応じて
     * カメラサービスを起動・停止する。
     */
    private fun updateCameraService(forWallpaper: Boolean = isOurWallpaperActive()) {
        // The default argument checks the active wallpaper on each call; setAsWallpaper passes
        // true because the wallpaper is not set yet at that point.
        if (!forWallpaper) return
        // The service runs only when the current mode needs a camera and permission is granted,
        // and is stopped otherwise.
        if (core.needsCamera() && hasCameraPermission()) {
            CameraForegroundService.start(this)
        } else {
            CameraForegroundService.stop(this)
        }
    }

    /** 「この壁紙を設定」：保存してカメラサービスを用意し、ライブ壁紙の設定画面を開く。 */
    private fun setAsWallpaper() {
        // Stores the current values before the system live wallpaper screen opens.
        params.save()
        updateCameraService(forWallpaper = true)
        startActivity(
            Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER).putExtra(
                WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                ComponentName(this, SeeThroughWallpaperService::class.java),
            ),
        )
    }

    private fun openWizard() {
        // ガイド付き調整は全画面でのみ行う
        if (isInMultiWindowMode || isFloating()) {
            // Guided calibration is refused in split-screen or floating windows.
            Toast.makeText(this, "ガイド付き調整は全画面で行ってください", Toast.LENGTH_LONG).show()
            return
        }
        // Saves values first, then hides every overlay; onWizardClosed shows the status again but
        // leaves the panel and dock hidden.
        params.save()
        panel.visibility = View.GONE
        liveTune.visibility = View.GONE
        statusView.visibility = View.GONE
        wizard.start()
    }

    /** 左下のステータス表示を更新する。 */
    private fun updateStatus() {
        // Current eye position in millimetres from the core.
        val (ex, ey, ez) = core.eyeAt()

        val sb = SpannableStringBuilder()
        // Appends text and colours just that appended range.
        fun line(text: String, color: Int) {
            val start = sb.length
            sb.append(text)
            sb.setSpan(ForegroundColorSpan(color), start, sb.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        // Tilt and fixed modes always have a viewpoint, so only marker and face tracking can
        // report a warning.
        val (source, srcColor) = when (core.viewMode()) {
            SeeThroughCore.VIEW_MARKER -> if (core.faceVisible) "QR 追跡中" to Ui.ACCENT else "QR 未検出" to Ui.WARN
            SeeThroughCore.VIEW_TILT -> "傾きで視差" to Ui.ACCENT          // 傾きは常に出る
            SeeThroughCore.VIEW_FIXED -> "固定視点" to Ui.ACCENT
            else -> if (core.faceVisible) "目を追跡中" to Ui.ACCENT else "顔が見つかりません" to Ui.WARN
        }
        line("● ", srcColor)
        line(source, Ui.TEXT)

        // 顔検出のレート。前面カメラを使う時だけ出す
        if (core.needsFrontCamera()) {
            // Detection rate without decimals.
            line("  %.0f fps".format(core.detectFps), Ui.TEXT_DIM)
        }
        sb.append('\n')

        line(
            "視点  x %+4.0f  y %+4.0f  z %4.0f mm\n".format(ex, ey, ez),
            Ui.TEXT,
        )

        // In photo mode the second line shows import progress, the front camera if one is used, or
        // a missing photo.
        if (core.photoMode()) {
            // 写真モード
            if (importingPhoto) {
                line("写真の奥行きを推定中…  前面 ${core.frontId}\n", Ui.WARN)
            } else if (PhotoStore.hasPhoto(this)) {
                val frontInfo = if (core.needsCamera())
                    "前面 ${core.frontId} ${core.frontSize ?: "-"}" else "カメラ不使用"
                line("写真モード  $frontInfo\n", Ui.TEXT_DIM)
            } else {
                line("写真が選ばれていません\n", Ui.WARN)
            }
            val photo = core.renderer.photo
            // 奥行きぼかしが効いている時はピントの位置を出す
            if (photo != null && params.get(Params.DEPTH_BLUR) > 0f) {
                // Shows whether depth blur focuses on eyes found in the photo or falls back to a
                // screen position.
                if (photo.eyeFocus != null) {
                    line("ピント  写真の目\n", Ui.TEXT_DIM)
                } else {
                    line("ピント  画面の位置（目が見つかりません）\n", Ui.TEXT_DIM)
                }
            }
        } else {
            // Camera mode shows the back and front camera ids and sizes, with "-" for a size that
            // is not known yet.
            line(
                "背面 ${core.backId} ${core.backSize ?: "-"}  前面 ${core.frontId} ${core.frontSize ?: "-"}\n",
                Ui.TEXT_DIM,
            )
            val photo = core.renderer.photo
            // Cutout mode shows the photo state in warning colour while importing or when no photo
            // is stored.
            if (core.cutoutMode()) {
                // 人物の重ね合わせモード
                line(when {
                    importingPhoto -> "写真の奥行きを推定中…\n"
                    !PhotoStore.hasPhoto(this) -> "写真が選ばれていません\n"
                    // No person found and a cutout depth of 0.999 or more is shown as "no person
                    // in the photo", with a hint to lower the depth.
                    photo != null && photo.person == null && params.get(Params.CUTOUT_DEPTH) >= 0.999f ->
                        "写真に人が見つかりません（「切り抜く奥行き」を下げると手前の物を残せます）\n"
                    else -> "写真の人物を重ねて表示\n"
                }, if (importingPhoto || !PhotoStore.hasPhoto(this))
                    Ui.WARN else Ui.TEXT_DIM)
            }
        }

        line(
            "画面 %.1f×%.1f mm  ジャイロ %s\n".format(
                core.screenMm.first, core.screenMm.second,
                if (core.useGyro()) "オン" else "オフ",
            ),
            Ui.TEXT_DIM,
        )

        // Any error from the core is appended as a warning line.
        core.getErrorMessage()?.let { line("⚠ $it\n", Ui.WARN) }

        // 窓の縮小率（補正が正しく当たっているか目視できるように）
        if (isFloating()) {
            // A measured scale is shown plainly; a saved or default guess is shown as provisional
            // in warning colour.
            if (windowScaleMeasured) {
                line("窓の倍率 %.2f\n".format(windowScale), Ui.TEXT_DIM)
            } else {
                line("窓の倍率を測定中（仮 %.2f）\n".format(windowScale), Ui.WARN)
            }
        }
        line("タップで設定", Ui.ACCENT)

        // Replaces the whole text each cycle.
        statusView.text = sb
    }

    /**
     * Without an argument it flips the current state; it does nothing while the dock is visible,
     * which is why onLiveTune closes the panel before opening the dock.
     */
    private fun togglePanel(show: Boolean = panel.visibility != View.VISIBLE) {
        // 下部の調整バー表示中はパネルを切り替えない
        if (liveTune.visibility == View.VISIBLE) return
        panel.visibility = if (show) View.VISIBLE else View.GONE
        if (show) {
            // The panel slides in from 24 dp to the right while fading in over 160 ms.
            panel.alpha = 0f; panel.translationX = Ui.dp(this, 24f).toFloat()
            panel.animate().alpha(1f).translationX(0f).setDuration(160).start()
        }
        statusView.visibility = if (show) View.GONE else View.VISIBLE
        // Showing refreshes the panel's values; hiding saves them.
        if (show) panel.refresh() else params.save()
    }

    /** 調整値を既定に戻し、パネル・描画・カメラ・視点方式・明るさに反映する。 */
    private fun resetParams() {
        // After the reset, every part that caches values is refreshed: panel, render state, camera
        // controls, view mode and brightness.
        params.reset()
        panel.refresh()
        core.updateRenderState()
        core.applyCameraControls()
        core.onViewModeChanged()
        applyScreenBrightness()
    }

    /**
     * One shared Runnable lets removeCallbacks cancel the save that is still pending.
     */
    private val saveRunnable = Runnable { params.save() }

    /** パラメータ変更を描画・カメラ・壁紙サービス・画面の明るさに反映する。 */
    fun onParamChanged(key: String) {
        // ドラッグ中の連続保存を間引く
        mainHandler.removeCallbacks(saveRunnable)
        // Each change pushes the save back: changes at 0, 100 and 300 ms produce one save at 800
        // ms.
        mainHandler.postDelayed(saveRunnable, 500)

        // Render state is updated on every key, whichever key changed.
        core.updateRenderState()

        // カメラ系のキーはカメラの設定にも反映する
        if (key in Params.CAMERA_KEYS) core.applyCameraControls()

        // 視点方式を触った時だけ方式変更ハンドラへ
        if (key == Params.VIEW_MODE) {
            core.onViewModeChanged()
        }

        // 写真を使うのに未選択なら選択を促す
        if (key == Params.SOURCE) {
            // Switching to a source that needs a photo opens the picker when none is stored yet.
            core.onSourceChanged()
            if (core.usesPhoto() && !PhotoStore.hasPhoto(this)) pickPhoto()
        }
        // 視点方式・背景ソースに応じてカメラサービスを更新する
        if (key == Params.VIEW_MODE || key == Params.SOURCE) updateCameraService()
        // 画面の明るさはウィンドウ側なので GL パラメータとは別に適用する
        if (key == Params.SCREEN_BRIGHTNESS) applyScreenBrightness()
    }

    /** 画面の明るさを適用する。0 以下ならシステムの明るさに従う。 */
    private fun applyScreenBrightness() {
        // Values of 0 or less hand brightness back to the system; positive values override it for
        // this window only.
        val v = params.get(Params.SCREEN_BRIGHTNESS)
        window.attributes = window.attributes.apply {
            screenBrightness = if (v <= 0f) WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE else v
        }
    }

    // ── 写真の選択 ──
    private fun pickPhoto() {
        // No new pick while an import is running.
        if (importingPhoto) return
        // フォトピッカーが使えない環境だけ GET_CONTENT を使う
        val intent = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU &&
            SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R) < 2
        ) {
            // Used only below Android 13 when the R extension level is under 2, where the photo
            // picker action is not available.
            Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
        } else {
            Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*")
        }
        try {
            // The result arrives in onActivityResult with REQUEST_PHOTO.
            startActivityForResult(intent, REQUEST_PHOTO)
        } catch (e: Exception) {
            Toast.makeText(this, "写真を選ぶ画面を開けませんでした", Toast.LENGTH_LONG).show()
        }
    }

    @Deprecated("Activity の標準 API を使う（androidx を使わないため）")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Returns unless a photo request succeeded with a URI.
        val uri = data?.data ?: return
        if (requestCode != REQUEST_PHOTO || resultCode != RESULT_OK) return
        // 写真を取り込んで奥行きを推定する。現在のモードは変えない
        importingPhoto = true
        // The import runs off the main thread; the view mode is not changed.
        Toast.makeText(this, "写真の奥行きを推定しています…", Toast.LENGTH_SHORT).show()
        // The thread and the result toast use the application context, not the Activity.
        val app = applicationContext
        Thread {
            // Elapsed time is measured for the toast, e.g. 2300 ms shows as 2.3 seconds.
            val t0 = SystemClock.elapsedRealtime()
            val msg = try {
                // Any Throwable, including Errors, becomes a toast message instead of ending the
                // process.
                PhotoStore.import(app, uri)
                String.format(
                    "奥行きを推定しました（%.1f 秒）",
                    (SystemClock.elapsedRealtime() - t0) / 1000f,
                )
            } catch (t: Throwable) {
                // Error も含めて受け、アプリごと落とさず理由を出す
                Log.e(TAG, "photo import failed", t)
                "写真を読み込めません: ${t.message}"
            }
            // Clears the flag and shows the result on the main thread.
            mainHandler.post {
                importingPhoto = false
                Toast.makeText(app, msg, Toast.LENGTH_LONG).show()
            }
        }.start()
    }

    /** 今の視点をそのまま固定視点にし、固定視点方式に切り替える。 */
    private fun copyEyeToFixedViewpoint() {
        // The current eye position becomes the fixed viewpoint.
        val (ex, ey, ez) = core.eyeAt()
        params.set(Params.FIXED_X, ex)
        params.set(Params.FIXED_Y, ey)
        params.set(Params.FIXED_Z, ez)
        // View mode is stored as a float like every other parameter.
        params.set(Params.VIEW_MODE, SeeThroughCore.VIEW_FIXED.toFloat())
        panel.refresh()                 // 開いたままのパネルからも固定視点に切り替えたのが分かるように
        // Saved immediately, then the core picks up the new render state and view mode.
        params.save()
        core.updateRenderState()
        core.onViewModeChanged()
        Toast.makeText(this,
            "固定視点 (%.0f, %.0f, %.0f) mm に設定しました".format(ex, ey, ez),
            Toast.LENGTH_SHORT).show()
    }
}
