package com.lanlalio.poc

import android.graphics.PointF
import kotlin.math.hypot

/**
 * マーカー中心のワールド位置を推定する。
 *
 * 投影: u = fx * X / Z,  v = fy * Y / Z（Y = 画面下向き）
 *   Δu = fx * dX / Z,  Δv = fy * dY / Z
 *
 * corners は画像基準（0..1）の四隅で、隣接する順に並んでいることを前提とする。
 * dirA / dirB はタンジェントベクトルの逆向きの単位ベクトルで、
 * lensOffset.first（短辺）/ lensOffset.second（長辺）をそれぞれの向きに写す。
 *
 * 返り値: floatArrayOf(X, Y, mmPerTan) または null
 */
object MarkerEstimator {

    fun estimate(
        corners: List<PointF>,
        fx: Float, fy: Float,
        frontCam: Pair<Float, Float>,
        markerMm: Float,
        lensOffset: Pair<Float, Float>  // (短辺, 長辺) 単位 mm
    ): FloatArray? {
        // Fewer or more than four corners cannot form the four sides, so the result is null.
        if (corners.size != 4) return null

        // 隣接コーナー間のタンジェントベクトルを計算
        // The modulo wraps side 3 back to corner 0, which closes the quadrilateral.
        val tanVecs = (0..3).map { i -> tanVec(fx, fy, corners[i], corners[(i + 1) % 4]) }

        val lengths = tanVecs.map { hypot(it[0], it[1]) }
        val meanTanLength = lengths.average().toFloat()
        // A near-zero mean side length would make mmPerTan blow up, so it is rejected.
        if (meanTanLength <= 1e-4f) return null

        // スケール: タンジェント 1 あたりの mm
        val mmPerTan = markerMm / meanTanLength

        // 四隅の重心が画角中心からどれだけ外れているかで像中心の位置を求める
        val vcx = corners.map { it.x }.average().toFloat()
        val vcy = corners.map { it.y }.average().toFloat()
        // Example: vcx = 0.6, fx = 1, mmPerTan = 200 gives tanCenterX = 0.1 and baseX =
        // frontCam.first - 20.
        val tanCenterX = (vcx - 0.5f) / fx
        val tanCenterY = (vcy - 0.5f) / fy
        val baseX = frontCam.first  - tanCenterX * mmPerTan
        val baseY = frontCam.second - tanCenterY * mmPerTan

        // デバイス軸ベクトルを生成，タンジェントの逆向き
        fun deviceDir(v: FloatArray): FloatArray {
            val dx = -v[0]; val dy = -v[1]
            val len = hypot(dx, dy)
            return floatArrayOf(dx / len, dy / len)
        }

        val dirA = deviceDir(tanVecs[0])                                    // TL→TR（短辺）
        // This is the side that meets side 0 at corner 0, so dirA and dirB share one corner.
        val dirB = deviceDir(tanVec(fx, fy, corners[3], corners[0])) // BL→TL（長辺）

        val outX = baseX + lensOffset.first * dirA[0] + lensOffset.second * dirB[0]
        val outY = baseY + lensOffset.first * dirA[1] + lensOffset.second * dirB[1]

        return floatArrayOf(outX, outY, mmPerTan)
    }

    private fun tanVec(fx: Float, fy: Float, from: PointF, to: PointF) =
        floatArrayOf((to.x - from.x) / fx, (to.y - from.y) / fy)

}
