package com.lanlalio.poc

import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Size
import android.util.SizeF

/**
 * カメラ1台の幾何情報（センサー向き・焦点距離・センサー寸法）。
 *
 * focalNorm は正規化画像座標（0..1）での焦点距離を返す。投影は u = fx * X / Z
 * （EyeEstimator / MarkerEstimator と同じ単位）。
 */
class CamInfo(
    val sensorOrientation: Int,
    /** 焦点距離(mm)。 */
    private val focalMm: Float,
    /** 有効画素領域の物理寸法(mm)。 */
    private val sensorMm: SizeF,
    /** 有効画素領域(px)。 */
    private val activePx: Size,
) {
    /**
     * 出力フレーム [size]（センサー向きの寸法）を [rotationDegrees] 回した後の幅・高さに対する焦点距離。
     *
     * ストリームは有効画素領域から出力の縦横比で中央を切り出したものとする。
     * 例: 4:3 のセンサーから 16:9 を出すと上下が削られ、fy が大きく（縦の画角が狭く）なる。
     */
    fun focalNorm(size: Size, rotationDegrees: Int): Pair<Float, Float> {
        val aw = activePx.width.toFloat()
        val ah = activePx.height.toFloat()
        val aspect = size.width.toFloat() / size.height
        // Fraction of the active array's width and height that the crop keeps.
        val (kw, kh) = if (aspect > aw / ah) 1f to aw / aspect / ah else ah * aspect / aw to 1f
        val fx = focalMm / (sensorMm.width * kw)
        val fy = focalMm / (sensorMm.height * kh)
        // At 90 / 270 the output's width runs along the sensor's height.
        return if (rotationDegrees % 180 != 0) fy to fx else fx to fy
    }

    companion object {
        fun of(cameraManager: CameraManager, id: String): CamInfo {
            val c = cameraManager.getCameraCharacteristics(id)
            val active: Rect = c.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)!!
            return CamInfo(
                sensorOrientation = c.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0,
                focalMm = c.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)!![0],
                sensorMm = c.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)!!,
                activePx = Size(active.width(), active.height()),
            )
        }

        /**
         * 長辺が [longSide] 以下で最大のサイズ（同じ長辺なら面積の大きい方＝画角の広い方）。
         * どれも超えるなら長辺が最小のもの。
         */
        fun chooseSize(sizes: Array<Size>, longSide: Int): Size {
            val byLong = compareBy<Size>({ maxOf(it.width, it.height) }, { it.width * it.height })
            return sizes.filter { maxOf(it.width, it.height) <= longSide }.maxWithOrNull(byLong)
                ?: sizes.minWith(byLong)
        }
    }
}
