/*
 * Drives a see-through display: the back camera streams into the renderer's SurfaceTexture, while
 * an optional front camera delivers YUV frames to a face or marker tracker whose estimates become
 * a viewer eye position in screen millimetres. configure must run before most other calls, because
 * it builds the per-resolution Params profile that viewMode, source, eyeAt and the render state
 * all read. Camera work runs on a camera thread, frame analysis on an analysis thread, photo
 * decoding on a photo thread, and retries and parameter reloads on the main thread. closeCameras
 * bumps a generation counter so that device callbacks from an earlier open are discarded. The
 * renderer asks eyeAt for a viewpoint given a frame timestamp, and eyeAt combines the smoothed
 * eye, the gyro orientation and the mode-specific fallbacks.
 */
package com.lanlalio.poc

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.PointF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.media.ImageReader
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.util.Range
import android.util.Size
import android.view.Surface
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Starts three HandlerThreads at construction; only release quits them.
 */
class SeeThroughCore(private val context: Context) {

    /**
     * Assigned in init; its first callback hands over the SurfaceTexture and its second returns
     * the viewpoint for a frame.
     */
    val renderer: SeeThroughRenderer

    private val cameraManager =
        context.getSystemService(CameraManager::class.java)
    private val mainHandler = Handler(Looper.getMainLooper())

    private val cameraThread = HandlerThread("camera").apply { start() }
    private val cameraHandler = Handler(cameraThread.looper)
    /**
     * Runs session callbacks on the camera thread, the same thread as device callbacks and
     * closeCameras' cleanup, so sessions, devices and backSession are only touched there.
     */
    private val cameraExecutor = Executor { cameraHandler.post(it) }
    /**
     * The ImageReader listener runs here, and acceptViewpoint is documented as being called from
     * this thread.
     */
    private val analysisThread = HandlerThread("analysis").apply { start() }
    private val analysisHandler = Handler(analysisThread.looper)

    /**
     * Filled once by pickCameraIds; the indices select the active entry and wrap in the cycle
     * methods.
     */
    private var backIds = listOf<String>()
    private var frontIds = listOf<String>()
    private var backIndex = 0
    private var frontIndex = 0

    /**
     * Stays null if construction throws; eye mode then keeps TRACKER_INIT_ERROR as lastError and
     * front frames are closed unanalysed.
     */
    private val tracker = try {
        FaceTracker(context) { lms, t -> onLandmarks(lms, t) }
    } catch (e: Exception) {
        Log.e(TAG, "FaceTracker init failed", e)
        null
    }
    private val markerTracker = MarkerTracker { corners, t -> onMarker(corners, t) }
    private val gyro = GyroTracker(context)

    /**
     * Set by start and cleared by stop; maybeStartCameras and scheduled retries do nothing while
     * it is false.
     */
    private var active = false
    /**
     * Non-null from the moment an open is queued until closeCameras, so maybeStartCameras cannot
     * queue a second open on the same texture.
     */
    private var cameraTexture: SurfaceTexture? = null

    /**
     * Physical screen width and height in millimetres; it stays 1 by 1 until configure runs.
     */
    var screenMm = 1f to 1f
        private set

    /**
     * Volatile because onLandmarks, onMarker and eyeAt read it off the main thread; it is used in
     * degree arithmetic modulo 360.
     */
    @Volatile
    var displayRotation = 0
        private set
    /**
     * Last width, height and rotation passed to configure; null before the first call, so the
     * first configure never counts as a change.
     */
    private var configuredLayout: Triple<Int, Int, Int>? = null

    // ---- パラメータ (プロファイルは画面解像度別になる) ----
    lateinit var params: Params
        /**
         * viewMode, source, start and eyeAt read this, so calling them before configure throws
         * UninitializedPropertyAccessException.
         */
        private set
    /** 保存済みパラメータの変更を追従するか。 */
    var followSavedParams = false
        set(value) {
            // Before params exists only the flag is stored; configure registers the listener later
            // when the flag is true.
            field = value
            if (!::params.isInitialized) return
            if (value) params.registerListener(paramsListener)
            else params.unregisterListener(paramsListener)
        }
    /** SharedPreferencesのバッチ更新はリスナが連続発火するので短く合流させる。 */
    private val paramsListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            mainHandler.removeCallbacks(reloadParams)
            // Each change cancels the pending reload, so the reload runs once, 100 ms after the
            // last change in a burst.
            mainHandler.postDelayed(reloadParams, 100)
        }
    /**
     * The render state is refreshed first; the mode and source handlers run only when their values
     * differ from the last applied ones, and they may restart the cameras.
     */
    private val reloadParams = Runnable {
        updateRenderState()
        applyCameraControls()   // ロック状態など制御系パラメータをセッションへ即反映
        if (viewMode() != appliedViewMode) onViewModeChanged()
        if (source() != appliedSource) onSourceChanged()
    }
    /**
     * -1 matches no mode until configure or start records the current values.
     */
    private var appliedViewMode = -1
    private var appliedSource = -1
    /** 写真モードか。 */
    fun photoMode() = source() == Params.SOURCE_PHOTO
    /** 透過(切り抜き)モードか。 */
    fun cutoutMode() = source() == Params.SOURCE_CUTOUT
    /** 写真(通常・透過)を表示するモードか。 */
    fun usesPhoto() = photoMode() || cutoutMode()

    private val photoThread = HandlerThread("photo").apply { start() }
    private val photoHandler = Handler(photoThread.looper)
    /**
     * Version currently being decoded, or 0 when no load is in flight.
     */
    private var loadingPhotoVersion = 0L

    /**
     * Rebuilds the parameter profile whenever the screen size or rotation may have changed, then
     * refreshes the render state and the photo.
     */
    fun configure(widthPx: Int, heightPx: Int, xdpi: Float, ydpi: Float,
                  rotation: Int) {
        val layout = Triple(widthPx, heightPx, rotation)
        // The first call leaves changed false; later calls with the same size and rotation also
        // leave it false.
        val changed = configuredLayout != null && configuredLayout != layout
        configuredLayout = layout
        // Pixels divided by dots per inch, times 25.4 mm per inch: 1080 px at 420 dpi gives about
        // 65.3 mm.
        screenMm = widthPx / xdpi * 25.4f to heightPx / ydpi * 25.4f
        displayRotation = rotation
        gyro.setDisplayRotation(rotation)
        // 画面の向き(解像度)ごとに物理座標を記憶する
        val profile = ("profile_" + Build.MODEL + "_${widthPx}x$heightPx")
            .replace(Regex("[^A-Za-z0-9_]"), "_")
        // Detaches from the previous profile so changes to it no longer trigger reloads.
        if (::params.isInitialized) params.unregisterListener(paramsListener)
        // Each profile is seeded with defaults derived from this screen size.
        params = Params.obtain(context.applicationContext, profile,
            Params.defaults(screenMm.first, screenMm.second))
        // Recording the loaded modes here keeps the next reload from treating them as changes.
        appliedViewMode = viewMode()
        appliedSource = source()
        if (followSavedParams) params.registerListener(paramsListener)
        updateRenderState()
        loadPhotoIfNeeded()
        // analysisRot and the stream sizes are captured when the cameras open, so a new layout
        // needs a reopen; with no cameras running, there is nothing to reopen.
        if (changed && cameraTexture != null) restartCameras()
    }

    /**
     * Called on the main thread; it starts at most one background load per stored version.
     */
    private fun loadPhotoIfNeeded() {
        if (!::params.isInitialized || !usesPhoto()) return
        val ver = PhotoStore.version(context)
        // The renderer already shows this version.
        if (renderer.photo?.version == ver) return
        // Skips a version already being loaded, and a version of 0, the value loadingPhotoVersion
        // uses for idle.
        if (loadingPhotoVersion == ver || ver == 0L) return
        loadingPhotoVersion = ver
        // Drops queued loads that have not started, so only the newest request is decoded next.
        photoHandler.removeCallbacksAndMessages(null)
        photoHandler.post {
            val photo = PhotoStore.load(context)
            mainHandler.post {
                // Clears the in-flight marker only if no newer load has replaced it.
                if (loadingPhotoVersion == ver) loadingPhotoVersion = 0L
                // もう古い写真になっていたら適用しない
                if (photo == null || photo.version != PhotoStore.version(context)) return@post
                // Runs on the main thread, after the version check above.
                renderer.setPhoto(photo)
            }
        }
    }

    /**
     * Posts to the main thread because loadPhotoIfNeeded reads and writes main-thread state.
     */
    private val photoListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            mainHandler.post { loadPhotoIfNeeded() }
        }

    // 目位置の平滑化・予測
    private val eyePredictor = EyePredictor()
    // 直近の生距離サンプル(mm)。ジャイロ補正前の値。
    private val rawDistances = ArrayDeque<Float>()

    /**
     * Volatile because camera callbacks write it while other threads read it.
     */
    @Volatile
    private var lastError: String? = if (tracker == null) TRACKER_INIT_ERROR else null

    init {
        // The pose is taken at the back frame's time, shifted into the elapsedRealtime base; the
        // eye is predicted for the expected display time, now plus the latency setting.
        renderer = SeeThroughRenderer({ st ->
            mainHandler.post { onSurfaceTexture(st) }
        }) { frameTimestampNs ->
            val displayTimeNs = SystemClock.elapsedRealtimeNanos() + displayLatencyNs()
            // フレーム時刻が無ければ表示予定時刻で姿勢を取る
            eyeAt(
                if (frameTimestampNs == 0L) displayTimeNs else frameTimestampNs + backTimestampOffset,
                displayTimeNs)
        }
        // Runs once; cameras added later are not picked up.
        pickCameraIds()
    }

    /**
     * A camera or tracker error takes priority; the marker tracker's own error is shown only in
     * marker mode.
     */
    fun getErrorMessage(): String? = lastError ?: markerTracker.error
        .takeIf { viewMode() == VIEW_MARKER }

    /** 視点検出の実測レート(Hz)。 */
    val detectFps: Float
        get() = if (viewMode() == VIEW_MARKER) markerTracker.detectFps else tracker?.detectFps ?: 0f

    /**
     * Null when no back-facing camera was found.
     */
    val backId: String? get() = backIds.getOrNull(backIndex)
    val frontId: String? get() = frontIds.getOrNull(frontIndex)

    /**
     * Resets tilt, retry and prediction state before any camera opens; if no SurfaceTexture exists
     * yet, onSurfaceTexture starts the cameras later.
     */
    fun start() {
        active = true
        resetTiltNeutral()
        appliedViewMode = viewMode()
        appliedSource = source()
        PhotoStore.registerListener(context, photoListener)
        loadPhotoIfNeeded()
        retryCount = 0
        eyePredictor.reset()
        gyro.start()
        maybeStartCameras()
    }

    /**
     * closeCameras can block the caller for up to two seconds.
     */
    fun stop() {
        active = false
        PhotoStore.unregisterListener(context, photoListener)
        gyro.stop()
        closeCameras()
    }

    /**
     * stop runs first so the cameras close while the camera thread still runs; only the analysis
     * thread is joined, for at most one second, before the trackers close.
     */
    fun release() {
        stop()
        mainHandler.removeCallbacks(reloadParams)
        if (::params.isInitialized) {
            params.unregisterListener(paramsListener)
        }
        cameraThread.quitSafely()
        photoThread.quitSafely()
        analysisThread.quitSafely()
        analysisThread.join(1000)
        tracker?.close()
        markerTracker.close()
    }

    /**
     * Restarts even with no back cameras, which then reports the missing-camera error.
     */
    fun cycleBackCamera() {
        if (backIds.isNotEmpty()) backIndex = (backIndex + 1) % backIds.size
        restartCameras()
    }

    fun cycleFrontCamera() {
        if (frontIds.isNotEmpty()) frontIndex = (frontIndex + 1) % frontIds.size
        restartCameras()
    }

    // ---------- internals ----------

    private fun hasCameraPermission() =
        context.checkSelfPermission(Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Null when the camera does not report LENS_FACING; such cameras, like external ones, fall
     * into neither list.
     */
    private fun facingOf(id: String): Int? =
        cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING)

    /**
     * Splits cameras by facing and, when possible, preselects a front and back pair that the
     * device reports as usable at the same time.
     */
    private fun pickCameraIds() {
        val all = cameraManager.cameraIdList.toList()
        backIds = all.filter { facingOf(it) == CameraCharacteristics.LENS_FACING_BACK }
        frontIds = all.filter { facingOf(it) == CameraCharacteristics.LENS_FACING_FRONT }
        // 同時使用可能なペアがあれば、それを既定にする
        val pairs = runCatching { cameraManager.concurrentCameraIds }.getOrElse { emptySet() }
        // The first set that holds both a front and a back camera wins.
        val best = pairs.firstNotNullOfOrNull { set ->
            val f = set.firstOrNull { facingOf(it) == CameraCharacteristics.LENS_FACING_FRONT }
            val b = set.firstOrNull { facingOf(it) == CameraCharacteristics.LENS_FACING_BACK }
            if (f != null && b != null) f to b else null
        }
        if (best != null) {
            // maxOf keeps index 0 if the paired id is missing from the list, where indexOf gives
            // -1.
            frontIndex = maxOf(0, frontIds.indexOf(best.first))
            backIndex = maxOf(0, backIds.indexOf(best.second))
        }
    }

    /**
     * Runs on the main thread via the renderer callback.
     */
    private fun onSurfaceTexture(st: SurfaceTexture) {
        surfaceTexture = st
        // Surface が作り直された場合は古いカメラを閉じる
        if (cameraTexture != null && cameraTexture !== st) closeCameras()
        maybeStartCameras()
    }

    private var surfaceTexture: SurfaceTexture? = null

    /**
     * Checks run in order: surface present, active, not already started, camera needed,
     * permission, back camera, front camera; each failure leaves a message in lastError and opens
     * nothing.
     */
    fun maybeStartCameras() {
        val st = surfaceTexture ?: return
        if (!active || cameraTexture != null) return
        if (!needsCamera()) {          // 写真モードで目トラなし：カメラを使わない
            lastError = null
            return
        }
        if (!hasCameraPermission()) {
            lastError = "カメラ権限がありません（アプリを開いて許可してください）"
            return
        }
        // Photo mode with eye view gives backId null and a front id, so openCameras opens the
        // front camera alone.
        val backId = if (photoMode()) null else this.backId // 写真モードは背面未使用
        if (backId == null && !photoMode()) {
            lastError = "背面カメラが見つかりません"
            return
        }
        val frontId = if (!needsFrontCamera()) null else this.frontId   // 目トラ時だけ前面が必要
        if (needsFrontCamera() && frontId == null) {
            lastError = "前面カメラが見つかりません"
            return
        }
        // Claimed before the open is queued, so repeat calls return at the cameraTexture check.
        cameraTexture = st
        // Eye tracking without a face tracker keeps its init error in view.
        lastError = if (tracker == null && viewMode() == VIEW_EYE) TRACKER_INIT_ERROR else null
        // Posting with openToken, even with zero delay, lets closeCameras remove exactly this
        // pending open.
        cameraHandler.postDelayed({ openCameras(st, backId, frontId) }, openToken, 0)
    }

    /**
     * These camera fields are read and written only on the camera thread.
     */
    private var backDevice: CameraDevice? = null
    private var backSession: CameraCaptureSession? = null
    private var backSurface: Surface? = null
    private var frontReader: ImageReader? = null
    private val sessions = mutableListOf<CameraCaptureSession>()
    private val devices = mutableListOf<CameraDevice>()
    /** closeCameras ごとに進む世代。古い世代のカメラコールバックを無視する。 */
    private var generation = 0
    /**
     * Attempts since the last successful stream; reset by start and on streaming, capped at
     * MAX_RETRIES.
     */
    private var retryCount = 0
    /** 積まれた openCameras だけを取り消すための印。 */
    private val openToken = Any()

    /**
     * Blocks the calling thread until the camera thread has closed everything, or two seconds
     * pass; the await result is ignored.
     */
    private fun closeCameras() {
        cameraTexture = null
        // Dropping any pending openCameras first means cameras cannot reopen after this close.
        // Queued device callbacks still run, so a device opened meanwhile is tracked and closed.
        cameraHandler.removeCallbacksAndMessages(openToken)   // 積まれたカメラ起動処理も無効化
        val done = CountDownLatch(1)
        cameraHandler.post {
            // Bumping the generation first makes any later onOpened close its device at once.
            generation++
            sessions.forEach { runCatching { it.close() } }
            sessions.clear()
            devices.forEach { runCatching { it.close() } }
            devices.clear()
            frontReader?.close(); frontReader = null
            backSurface?.release(); backSurface = null
            backSession = null; backDevice = null
            done.countDown()
        }
        done.await(2, TimeUnit.SECONDS)
    }

    /** カメラが予定外に閉じられた時に有限回再接続する。 */
    private fun scheduleRetry() {
        // Posting keeps retryCount on the main thread although failures arrive on the camera
        // thread; five retries 800 ms apart span about four seconds.
        mainHandler.post {
            if (!active || retryCount >= MAX_RETRIES) return@post
            retryCount++
            Log.i(TAG, "camera retry $retryCount")
            mainHandler.postDelayed({
                if (!active) return@postDelayed
                restartCameras()
            }, RETRY_DELAY_MS)
        }
    }

    /**
     * Close before start, because maybeStartCameras returns while cameraTexture is still set.
     */
    private fun restartCameras() {
        closeCameras()
        maybeStartCameras()
    }

    /**
     * Runs on the camera thread; any exception in setup becomes a visible error plus a retry.
     */
    @SuppressLint("MissingPermission")
    private fun openCameras(st: SurfaceTexture, backId: String?, frontId: String?) {
        // Captured so devices opened for this request are rejected if a close happens in between.
        val gen = generation
        try {
            if (frontId == null) {
                // 目トラなし：背面のみ。前面（顔検出）は開かない。
                if (backId != null) openBackOnly(st, backId, gen)
                return
            }
            // ---- 前面：解析用 ----
            val fInfo = CamInfo.of(cameraManager, frontId)
            // A missing stream configuration map throws here and is handled by the catch below.
            val fMap = cameraManager.getCameraCharacteristics(frontId)
                .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
            // マーカー認識は精度を稼ぐため高解像度で解析する。顔推定は軽い解析寸法。
            val markerMode = viewMode() == VIEW_MARKER
            // Passes 1280 in marker mode and 640 otherwise as the size hint for
            // CamInfo.chooseSize.
            val fSize = CamInfo.chooseSize(
                fMap.getOutputSizes(ImageFormat.YUV_420_888),
                if (markerMode) 1280 else 640)
            // Written before the reader exists, so onLandmarks can read frontInfo and frontSize
            // when the first frame arrives.
            frontTimestampOffset = timestampOffset(frontId)
            frontInfo = fInfo
            frontSize = fSize
            // Fixed for this open: sensor 270 with display rotation 90 gives 0.
            val analysisRot = (fInfo.sensorOrientation + displayRotation) % 360
            // 解析用にYUVのまま受け取る
            val reader = ImageReader.newInstance(
                fSize.width, fSize.height, ImageFormat.YUV_420_888, 3).also { r ->
                r.setOnImageAvailableListener({ ir ->
                    try {
                        // The image goes to the tracker that matches the view mode; otherwise it
                        // is closed here to return the reader buffer.
                        val img = ir.acquireLatestImage() ?: return@setOnImageAvailableListener
                        if (viewMode() == VIEW_MARKER) markerTracker.process(img, analysisRot, frontTimestampOffset)
                        else if (viewMode() == VIEW_EYE && tracker != null) tracker.process(img, analysisRot, frontTimestampOffset)
                        else img.close()
                    } catch (_: IllegalStateException) {}
                }, analysisHandler)
                frontReader = r
            }

            // Photo mode with tracking: the front stream feeds analysis and nothing is shown from
            // the back.
            if (backId == null) {
                // 目トラは使うが背面表示なし（写真モード）
                mainHandler.post { updateRenderState() }
                openDevice(frontId, "前面", gen) { f ->
                    startRepeating(f, reader.surface, "前面", isBack = false)
                }
                return
            }

            // ---- 背面：表示用（Surface直結） ----
            val bInfo = CamInfo.of(cameraManager, backId)
            val bMap = cameraManager.getCameraCharacteristics(backId)
                .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
            // 1920 is the size hint for the display stream.
            val bSize = CamInfo.chooseSize(
                bMap.getOutputSizes(SurfaceTexture::class.java), 1920)
            backTimestampOffset = timestampOffset(backId)
            backInfo = bInfo
            backSize = bSize
            mainHandler.post { updateRenderState() }
            // Sets the buffer size before the Surface is made, so camera frames arrive at the
            // chosen size.
            st.setDefaultBufferSize(bSize.width, bSize.height)
            // Kept so closeCameras can release it and applyCameraControls can rebuild the request.
            val surface = Surface(st).also { backSurface = it }

            // The front opens only after the back has opened, and both streams start once both
            // devices are ready; if the back fails, the front is never opened.
            openDevice(backId, "背面", gen) { back ->
                openDevice(frontId, "前面", gen) { front ->
                    startRepeating(back, surface, "背面", isBack = true)
                    startRepeating(front, reader.surface, "前面", isBack = false)
                }
            }
        } catch (e: Exception) {
            // Covers, for example, CameraAccessException from the manager or a null from the map
            // lookup.
            Log.e(TAG, "openCameras failed", e)
            lastError = "カメラ起動失敗: ${e.message}"
            scheduleRetry()
        }
    }

    /** 目トラなし：背面だけを開く（前面・顔検出は使わない）。 */
    @SuppressLint("MissingPermission")
    private fun openBackOnly(st: SurfaceTexture, backId: String, gen: Int) {
        // Same back setup as in openCameras, without a front reader.
        val bInfo = CamInfo.of(cameraManager, backId)
        val bMap = cameraManager.getCameraCharacteristics(backId)
            .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
        val bSize = CamInfo.chooseSize(
            bMap.getOutputSizes(SurfaceTexture::class.java), 1920)
        backTimestampOffset = timestampOffset(backId)
        backInfo = bInfo
        backSize = bSize
        mainHandler.post { updateRenderState() }
        st.setDefaultBufferSize(bSize.width, bSize.height)
        val surface = Surface(st).also { backSurface = it }
        openDevice(backId, "背面", gen) { back ->
            startRepeating(back, surface, "背面", isBack = true)
        }
    }

    /**
     * All callbacks run on the camera thread; onReady runs only for devices of the current
     * generation.
     */
    private fun openDevice(id: String, label: String, gen: Int,
                           onReady: (CameraDevice) -> Unit) {
        cameraManager.openCamera(id, object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) {
                // 世代更新済みなら即クローズ
                if (gen != generation) { camera.close(); return }
                Log.i(TAG, "${label}カメラ($id) opened")
                // Tracked so closeCameras can close it even if its session never configures.
                devices.add(camera)
                onReady(camera)
            }
            override fun onDisconnected(camera: CameraDevice) {
                Log.w(TAG, "${label}カメラ($id) disconnected")
                // A stale generation does not report errors or retry; its device is just closed.
                if (gen == generation) {
                    lastError = "${label}カメラ($id)が切断されました"
                    scheduleRetry()   // 再接続による自己復旧を試みる
                }
                devices.remove(camera)
                camera.close()
            }
            override fun onError(camera: CameraDevice, error: Int) {
                Log.w(TAG, "${label}カメラ($id) error $error")
                if (gen == generation) {
                    lastError = "${label}カメラ($id) エラー $error"
                    scheduleRetry()
                }
                devices.remove(camera)
                camera.close()
            }
        }, cameraHandler)
    }

    /**
     * Builds one regular session per device, with a single output surface.
     */
    private fun startRepeating(device: CameraDevice, surface: Surface, label: String, isBack: Boolean) {
        val config = SessionConfiguration(
            SessionConfiguration.SESSION_REGULAR,
            listOf(OutputConfiguration(surface)),
            cameraExecutor,
            object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(session: CameraCaptureSession) {
                    // Recorded before the request starts, so closeCameras closes it even if
                    // setRepeatingRequest fails.
                    sessions.add(session)
                    // Only the back session is kept for applyCameraControls.
                    if (isBack) { backSession = session; backDevice = device }
                    try {
                        session.setRepeatingRequest(
                            buildRequest(device, surface, isBack), null, cameraHandler)
                        Log.i(TAG, "${label}カメラ streaming")
                        // Posted to the main thread, where scheduleRetry reads the counter.
                        mainHandler.post { retryCount = 0 }   // 正常起動したのでリトライ予算を回復
                    } catch (e: Exception) {
                        lastError = "${label}カメラの開始に失敗: ${e.message}"
                    }
                }
                // A configuration failure sets an error but does not schedule a retry.
                override fun onConfigureFailed(session: CameraCaptureSession) {
                    lastError = "${label}カメラのセッション構成に失敗"
                }
            })
        device.createCaptureSession(config)
    }

    /**
     * Both streams get the same preview template, zoom and fps range; exposure and lock are added
     * for the back camera only.
     */
    private fun buildRequest(device: CameraDevice, surface: Surface, isBack: Boolean): CaptureRequest {
        val builder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
        builder.addTarget(surface)
        // ズームはGLレンダラ側で行う
        builder.set(CaptureRequest.CONTROL_ZOOM_RATIO, 1.0f)
        val chars = cameraManager.getCameraCharacteristics(device.id)
        // 上限30fps以下で最大のレンジを選ぶ
        fpsRange(chars)?.let {
            builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, it)
        }
        // 露出補正とロックは背面にだけ適用する
        if (isBack) {
            val range = chars.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE)
            val step = chars.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP)
                ?.toFloat()
            if (range != null && step != null && step > 0f) {
                // The setting is in EV and the request takes steps: 1.0 EV with a step of 1/3
                // gives 3, clamped to the supported range.
                val ev = (params.get(Params.CAMERA_EV) / step).roundToInt()
                    .coerceIn(range.lower, range.upper)
                builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, ev)
            }
            // Values of 0.5 and above act as on; AE and AWB lock together.
            val lock = params.get(Params.CAMERA_LOCK) >= 0.5f
            builder.set(CaptureRequest.CONTROL_AE_LOCK, lock)
            builder.set(CaptureRequest.CONTROL_AWB_LOCK, lock)
        }
        return builder.build()
    }

    /**
     * For ranges [15,30], [30,30] and [7,60], the filter drops [7,60] and the comparison by upper,
     * then lower, picks [30,30].
     */
    private fun fpsRange(c: CameraCharacteristics): Range<Int>? {
        val ranges = c.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
            ?: return null
        return ranges.filter { it.upper <= 30 }
            .maxWithOrNull(compareBy({ it.upper }, { it.lower }))
    }

    /** 露出・ロック関連パラメータの変更をカメラセッションへ即反映する。 */
    fun applyCameraControls(): Boolean =
        cameraHandler.post {
            // Nothing is applied until a back session is streaming; the Boolean returned is only
            // whether the task was posted.
            val session = backSession ?: return@post
            val device = backDevice ?: return@post
            val surface = backSurface ?: return@post
            try {
                session.setRepeatingRequest(buildRequest(device, surface, true), null, cameraHandler)
            } catch (e: Exception) {
                Log.w(TAG, "applyCameraControls failed", e)
            }
        }

    @Volatile
    private var frontTimestampOffset = 0L
    @Volatile
    private var backTimestampOffset = 0L

    /**
     * Gives the amount to add to a frame timestamp to express it on elapsedRealtimeNanos, measured
     * once when the camera opens.
     */
    private fun timestampOffset(cameraId: String): Long {
        val source = cameraManager.getCameraCharacteristics(cameraId)
            .get(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE)
        // Realtime-based sensors already share the clock, so no shift is needed.
        return if (source == CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME) {
            0L
        } else {
            // センサー時刻(nanoTime基準)をelapsedRealtime基準へ換算する差分
            SystemClock.elapsedRealtimeNanos() - System.nanoTime()
        }
    }

    /**
     * Written on the camera thread and read by updateRenderState and the landmark and marker
     * callbacks.
     */
    @Volatile
    private var backInfo: CamInfo? = null
    @Volatile
    private var frontInfo: CamInfo? = null
    @Volatile
    var backSize: Size? = null
        private set
    @Volatile
    var frontSize: Size? = null
        private set

    // ---- 視点モード ----
    fun viewMode() = params.get(Params.VIEW_MODE).roundToInt()
    /**
     * fixedViewpoint and tiltViewpoint are what eyeAt checks to choose its branch.
     */
    fun fixedViewpoint() = viewMode() == VIEW_FIXED
    fun tiltViewpoint() = viewMode() == VIEW_TILT

    companion object {
        private const val TAG = "SeeThrough"
        const val VIEW_EYE = 0
        const val VIEW_FIXED = 1
        const val VIEW_MARKER = 2
        const val VIEW_TILT = 3
        private const val MAX_RETRIES = 5
        private const val RETRY_DELAY_MS = 800L
        private const val TRACKER_INIT_ERROR = "顔検出の初期化に失敗しました"
        /**
         * Time constant in seconds for easing the tilt neutral pose toward the current pose.
         */
        private const val TILT_RECENTER_SEC = 2.5f
        // 目位置Zの下限(mm)
        private const val NEAR_Z_MM = 50f
        // 予測値が無い時などの既定視点(mm)。共有配列なので書き換えずコピーして使う。
        private val DEFAULT_EYE = floatArrayOf(0f, 0f, 350f)
    }

    // 目トラ（解析用前面カメラ）が要るか：顔/マーカー視点のときだけ前面を使う。
    fun needsFrontCamera(): Boolean =
        viewMode() == VIEW_EYE || viewMode() == VIEW_MARKER

    // カメラ自体が要るか：写真モードでも目トラ時は前面を使う。
    fun needsCamera(): Boolean = !photoMode() || needsFrontCamera()

    // ---- 描画ソース ----
    fun source() = params.get(Params.SOURCE).roundToInt()

    /** 描画ソース変更：カメラの起動停止と描画ステートの更新を追従させる。 */
    fun onSourceChanged() {
        // Recorded first so a reload that arrives during the restart does not handle the change
        // again.
        appliedSource = source()
        updateRenderState()
        loadPhotoIfNeeded()
        // Also starts cameras when none ran for the old source (photo with a fixed or tilt view).
        if (active) restartCameras()
    }

    /** 視点モード切替：背面/前面の切替・停止を追従させる。 */
    fun onViewModeChanged() {
        // Clears state tied to the previous mode so the new mode starts without the old eye
        // history.
        appliedViewMode = viewMode()
        eyePredictor.reset()     // モード間で目位置を混ぜない
        faceVisible = false      // 新しいモードの推定が出るまでは未検出扱い
        clearRawDistances()
        resetTiltNeutral()
        if (active) restartCameras()   // 前面カメラを使うかは maybeStartCameras で決まる
    }

    // 直近フレームで視点（顔・マーカー）を検出できたか
    @Volatile
    var faceVisible = false
        private set

    // ---- ジャイロ ----
    fun useGyro() = gyro.available && params.get(Params.GYRO) >= 0.5f

    /**
     * Needs frontInfo and frontSize from openCameras; before they exist, each result counts as no
     * viewpoint.
     */
    private fun onLandmarks(lms: List<NormalizedLandmark>?, frameTimestampNs: Long) {
        val fi = frontInfo
        val fsz = frontSize
        val eye = if (lms == null || fi == null || fsz == null) null
            else {
                // Same rotation as the reader's analysisRot.
                val rot = (fi.sensorOrientation + displayRotation) % 360
                val f = fi.focalNorm(fsz, rot)
                EyeEstimator.estimate(
                    lms, f.first, f.second,
                    params.get(Params.FRONT_X) to params.get(Params.FRONT_Y),
                    params.get(Params.IPD),
                    params.get(Params.EYE_MODE).roundToInt())
            }
        // A null estimate marks the viewpoint as lost without changing the predictor.
        acceptViewpoint(eye, frameTimestampNs)
    }

    /**
     * Marker counterpart of onLandmarks, passing marker size and lens offsets to MarkerEstimator
     * instead of IPD and eye mode.
     */
    private fun onMarker(corners: List<PointF>?, frameTimestampNs: Long) {
        val fi = frontInfo
        val fsz = frontSize
        val eye = if (corners == null || fi == null || fsz == null) null
            else {
                val rot = (fi.sensorOrientation + displayRotation) % 360
                val f = fi.focalNorm(fsz, rot)
                MarkerEstimator.estimate(
                    corners, f.first, f.second,
                    params.get(Params.FRONT_X) to params.get(Params.FRONT_Y),
                    params.get(Params.MARKER_SIZE),
                    params.get(Params.LENS_OFFSET_X) to params.get(Params.LENS_OFFSET_Y))
            }
        acceptViewpoint(eye, frameTimestampNs)
    }

    // 解析スレッドから呼ばれる。
    private fun acceptViewpoint(raw: FloatArray?, frameTimestampNs: Long) {
        // Set even when raw is null, so recentRawDistance returns null once detection is lost.
        faceVisible = raw != null
        if (raw == null) return
        // Locked because recentRawDistance and clearRawDistances run on other threads.
        synchronized(rawDistances) {
            rawDistances.addLast(raw[2])
            // Keeps the newest 15 Z samples.
            while (rawDistances.size > 15) rawDistances.removeFirst()
        }
        // A zero or negative frame time falls back to the current time.
        val timeNs =
            if (frameTimestampNs > 0L) frameTimestampNs
            else SystemClock.elapsedRealtimeNanos()
        // ジャイロ有効時はフレーム時刻の端末姿勢で回転して保持する（eyeAtで逆回転する）
        val eye = when {
            !useGyro() -> raw
            else -> Quat.rotate(gyro.orientationAt(timeNs), raw)
        }
        // The predictor stores the eye in the rotated frame when gyro is on; eyeAt undoes that
        // rotation.
        eyePredictor.update(
            eye,
            timeNs,
            Params.trackingBandwidth(params.get(Params.SMOOTHNESS)),
            params.get(Params.PREDICTION) >= 0.5f)
    }

    /** 予測が有効なら設定の表示遅延(ns)、無効なら0。 */
    private fun displayLatencyNs(): Long =
        if (params.get(Params.PREDICTION) >= 0.5f)
            (params.get(Params.DISPLAY_LATENCY) * 1e6f).toLong() else 0L

    /**
     * スクリーン座標系の観察視点(mm)。
     * @param poseTimeNs 端末姿勢を参照する時刻
     * @param eyeTimeNs 目位置を予測する時刻
     */
    fun eyeAt(
        poseTimeNs: Long = SystemClock.elapsedRealtimeNanos(),
        eyeTimeNs: Long = poseTimeNs
    ): FloatArray {
        // Fixed mode ignores both time arguments.
        if (fixedViewpoint()) {  // 固定視点：Z だけ 50mm 下限。
            return floatArrayOf(
                params.get(Params.FIXED_X), params.get(Params.FIXED_Y),
                max(params.get(Params.FIXED_Z), NEAR_Z_MM))
        }
        if (tiltViewpoint()) return tiltEye(poseTimeNs)
        // 予測値が無い間は既定視点の複製を使う（共有配列は書き換えない）
        var e = (eyePredictor.positionAt(eyeTimeNs, params.get(Params.PREDICTION) >= 0.5f)
            ?: DEFAULT_EYE.copyOf())
        // ジャイロ有効時は保持値を現在姿勢で逆回転して画面座標へ戻す
        if (useGyro()) {
            // Undoes the rotation applied in acceptViewpoint, using the pose at poseTimeNs.
            e = Quat.rotateInverse(gyro.orientationAt(poseTimeNs), e)
        }
        // The Z floor applies to every branch, so the eye never sits closer than 50 mm.
        e[2] = max(e[2], NEAR_Z_MM)
        return e
    }

    // ---- チルトモード：中立姿勢からの傾きを目位置にする ----
    private val tiltNeutral = Quat.identity()
    /**
     * 0 means no neutral pose is set yet.
     */
    private var tiltNeutralTimeNs = 0L

    /**
     * The next tiltEye call then takes the current pose as neutral.
     */
    private fun resetTiltNeutral() {
        synchronized(tiltNeutral) { tiltNeutralTimeNs = 0L }
    }

    /**
     * Without gyro the result is always a copy of the default eye.
     */
    private fun tiltEye(timestampNs: Long): FloatArray {
        if (!gyro.available) return DEFAULT_EYE.copyOf()
        val rot = gyro.orientationAt(timestampNs)
        val neutral: FloatArray
        synchronized(tiltNeutral) {  // 描画スレッドとメインスレッドの両方から触られる
            // Seconds since the last update; it is negative if an older timestamp arrives.
            val dt = (timestampNs - tiltNeutralTimeNs) * 1e-9f
            // A gap of more than one second snaps the neutral pose to the current one.
            if (tiltNeutralTimeNs == 0L || dt > 1f) {
                rot.copyInto(tiltNeutral)     // 初回または間が空いたら現在姿勢を中立にする
            } else if (dt > 0f) {
                // 中立姿勢を現在姿勢へゆっくり寄せる（時定数 TILT_RECENTER_SEC）
                val alpha = 1f - exp(-dt / TILT_RECENTER_SEC)
                val dot = tiltNeutral[0] * rot[0] + tiltNeutral[1] * rot[1] +
                    tiltNeutral[2] * rot[2] + tiltNeutral[3] * rot[3]
                // q and -q are the same rotation, so blending toward the nearer sign avoids
                // passing through a near-zero quaternion.
                val sign = if (dot < 0f) -1f else 1f
                for (i in 0..3) tiltNeutral[i] += (rot[i] * sign - tiltNeutral[i]) * alpha
                // The linear blend shrinks the length, so it is renormalised to a unit quaternion.
                var n = 0.0
                for (v in tiltNeutral) n += v * v
                val norm = sqrt(n).toFloat()
                for (i in 0..3) tiltNeutral[i] /= norm
            }
            // Older timestamps neither blend nor move the reference time backward.
            if (dt > 0f || tiltNeutralTimeNs == 0L) tiltNeutralTimeNs = timestampNs
            neutral = tiltNeutral.copyOf()
        }
        // 中立姿勢で置いた既定視点を、現在姿勢から見た位置にする
        val e = Quat.rotateInverse(rot, Quat.rotate(neutral, DEFAULT_EYE))
        // Tilting moves the default eye around the screen, but the same 50 mm floor holds.
        e[2] = max(e[2], NEAR_Z_MM)
        return e
    }

    // ---- 直近の生距離の中央値(mm) ----
    fun recentRawDistance(): Float? = synchronized(rawDistances) {
        // Needs at least three samples; with 15 it returns sorted index 7, and with 4 it returns
        // index 2, the upper middle.
        if (!faceVisible || rawDistances.size < 3) null
        else rawDistances.toList().sorted()[rawDistances.size / 2]
    }
    fun clearRawDistances() = synchronized(rawDistances) { rawDistances.clear() }

    // ---- 描画状態 ----
    fun updateRenderState() {
        // Rebuilds the whole renderer state from the current parameters each time.
        if (!::params.isInitialized) return
        val scale = params.get(Params.SCREEN_SCALE)
        // 写真モード：カメラ映像の平面は使わない
        if (photoMode()) {
            // Photo mode does not draw a camera plane, so position, plane distance and focal
            // values are neutral.
            renderer.setState(SeeThroughRenderer.State(
                size = floatArrayOf(screenMm.first * scale, screenMm.second * scale),
                pos = FloatArray(3),
                planeDist = 0f,
                focalNorm = floatArrayOf(1f, 1f),
                rotation = 0,
                colorGain = colorGain(),
                contrast = params.get(Params.CONTRAST),
                saturation = params.get(Params.SATURATION),
                photoMode = true,
                depthStrength = params.get(Params.DEPTH_STRENGTH),
                depthFocus = params.get(Params.DEPTH_FOCUS),
                depthBlur = params.get(Params.DEPTH_BLUR),
            ))
            return
        }
        val bi = backInfo
        val bs = backSize
        // The back camera is not set up yet, so the renderer gets no state.
        if (bi == null || bs == null) {
            renderer.setState(null)
            return
        }
        // The double modulo keeps the result non-negative: sensor 90 with display 270 gives 180.
        val rot = ((bi.sensorOrientation - displayRotation) % 360 + 360) % 360
        val f = bi.focalNorm(bs, rot)
        val zoom = params.get(Params.ZOOM)
        // Zoom scales the normalised focal length, since the camera request fixes zoom at 1.
        renderer.setState(SeeThroughRenderer.State(
            size = floatArrayOf(screenMm.first * scale, screenMm.second * scale),
            pos = floatArrayOf(
                params.get(Params.BACK_X), params.get(Params.BACK_Y), -params.get(Params.THICKNESS)),
            planeDist = params.get(Params.PLANE),
            focalNorm = floatArrayOf(f.first * zoom, f.second * zoom),
            // 表示回転と背面映像の回転補正を合成する
            rotation = (360 - displayRotation + params.get(Params.ROTATION).roundToInt()) % 360,
            colorGain = colorGain(),
            contrast = params.get(Params.CONTRAST),
            saturation = params.get(Params.SATURATION),
            depthStrength = params.get(Params.DEPTH_STRENGTH),
            depthFocus = params.get(Params.DEPTH_FOCUS),
            depthBlur = params.get(Params.DEPTH_BLUR),
            cutoutMode = cutoutMode(),
            cutoutDepth = params.get(Params.CUTOUT_DEPTH),
        ))
    }

    /** 露出[EV]・色温度・色かぶりから算出するRGB乗数（2^ev、暖=黄赤・寒=青、緑微調整）。 */
    private fun colorGain(): FloatArray {
        // The exposure setting doubles the gain per EV: with exposure 0, temperature 1 and tint 0,
        // the gains are r 1.25, g 1 and b 0.75.
        val ev = 2f.pow(params.get(Params.EXPOSURE))
        val temp = params.get(Params.TEMPERATURE)
        val tint = params.get(Params.TINT)
        // 色温度は赤と青を反対符号で振る。色かぶりは緑方向に重ねる。
        val r = ev * (1f + 0.25f * temp + 0.10f * tint)
        val g = ev * (1f - 0.20f * tint)
        val b = ev * (1f - 0.25f * temp + 0.10f * tint)
        return floatArrayOf(r, g, b)
    }
}
