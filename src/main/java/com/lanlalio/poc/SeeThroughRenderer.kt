package com.lanlalio.poc

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.GLUtils
import android.opengl.Matrix
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.roundToInt

/**
 * Draws the screen as a window (OpenGL ES 2.0): the back camera's image on a plane beyond the
 * phone, or the photo as a depth-displaced mesh, seen from the viewer's eye through an off-axis
 * frustum. GL work runs on the GL thread; [setState], [setPhoto] and [viewRect] may be set from
 * any thread and are picked up by the next frame.
 *
 * Lengths are mm in the screen frame: x right, y up, z toward the viewer, origin at the screen's
 * centre.
 */
class SeeThroughRenderer(
    /** Gets the camera's SurfaceTexture, made on the GL thread. */
    private val onSurfaceTexture: (SurfaceTexture) -> Unit,
    /** The eye (mm) for a camera frame's timestamp, 0 before the first frame. */
    private val eyeAt: (frameTimestampNs: Long) -> FloatArray,
) : GLSurfaceView.Renderer {

    class State(
        /** Screen width and height (mm). */
        val size: FloatArray,
        /** Back camera position (mm); z is minus the phone's thickness. */
        val pos: FloatArray,
        /** Distance of the camera image's plane beyond the back camera (mm). */
        val planeDist: Float,
        /** Back camera focal length over the image's width and height as shown on the screen. */
        val focalNorm: FloatArray,
        /** Counter-clockwise turn (degrees) from the screen to the camera image's upright frame. */
        val rotation: Int,
        /** RGB multipliers, applied before contrast and saturation. */
        val colorGain: FloatArray,
        /** Contrast about mid grey (1 = unchanged). */
        val contrast: Float,
        /** Saturation (0 = grey, 1 = unchanged). */
        val saturation: Float,
        /** Draws the photo in 3D instead of the camera. */
        val photoMode: Boolean = false,
        /** mm per unit of photo depth. */
        val depthStrength: Float,
        /** Photo depth placed on the screen plane. */
        val depthFocus: Float,
        /** Blur per unit of depth away from the focus (0 = none). */
        val depthBlur: Float,
        /** Draws the photo's person over the camera. */
        val cutoutMode: Boolean = false,
        /** Below 1, nearer objects down to this depth are cut out with the person. */
        val cutoutDepth: Float = 1f,
    )

    /** The GL view's part of the display: x, y, w, h as fractions, y from the bottom. */
    @Volatile var viewRect = floatArrayOf(0f, 0f, 1f, 1f)

    /** The photo to draw; readable at once, its textures follow on the GL thread. */
    @Volatile var photo: PhotoData? = null
        private set

    @Volatile private var state: State? = null

    fun setPhoto(photo: PhotoData) { this.photo = photo }

    /** null draws nothing but a cleared frame. */
    fun setState(state: State?) { this.state = state }

    // ---- GL thread ----
    private var surfaceTexture: SurfaceTexture? = null
    private var cameraTexture = 0
    private var cameraProgram = 0
    private var photoProgram = 0
    /** 32-bit mesh indices are available (GL_OES_element_index_uint). */
    private var wideIndices = false
    private val stMatrix = FloatArray(16).also { Matrix.setIdentityM(it, 0) }
    private val uvMatrix = FloatArray(16)
    private val texMatrix = FloatArray(16)
    private val viewProj = FloatArray(16)
    /** Camera quad: 4 vertices of x, y, z, u, v. */
    private val quad = ByteBuffer.allocateDirect(4 * 5 * 4)
        .order(ByteOrder.nativeOrder()).asFloatBuffer()

    /** The photo whose textures are uploaded, and those textures (see [TEX_PHOTO] onward). */
    private var uploaded: PhotoData? = null
    private val photoTextures = IntArray(TEXTURE_COUNT)
    private var meshBuffers: MeshBuffers? = null
    private var backgroundBuffers: MeshBuffers? = null

    /** The photo (or cutout) mesh last drawn; rebuilt only when its key changes. */
    internal val mesh: PhotoMesh? get() = meshBuffers?.mesh

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        wideIndices = GLES20.glGetString(GLES20.GL_EXTENSIONS)
            ?.contains("GL_OES_element_index_uint") == true
        // Luminance rows of any width are tightly packed.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1)
        cameraProgram = program(CAMERA_VS, CAMERA_FS)
        photoProgram = program(PHOTO_VS, PHOTO_FS)
        GLES20.glUseProgram(photoProgram)
        for ((i, name) in listOf("uTex0", "uTex1", "uTex2", "uMatte", "uDepth").withIndex()) {
            GLES20.glUniform1i(GLES20.glGetUniformLocation(photoProgram, name), i)
        }
        // A new context: the old one's textures and buffers went with it.
        uploaded = null
        meshBuffers = null
        backgroundBuffers = null
        val ids = IntArray(1)
        GLES20.glGenTextures(1, ids, 0)
        cameraTexture = ids[0]
        bindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTexture)
        val st = SurfaceTexture(cameraTexture)
        surfaceTexture = st
        onSurfaceTexture(st)
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        GLES20.glViewport(0, 0, width, height)
    }

    override fun onDrawFrame(gl: GL10?) {
        val st = surfaceTexture
        // Latches the newest camera image, so the camera's queue never fills.
        st?.updateTexImage()
        st?.getTransformMatrix(stMatrix)
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        val s = state ?: return
        val eye = eyeAt(st?.timestamp ?: 0L)
        val f = frustum(s.size, eye)
        Matrix.frustumM(viewProj, 0, f[0], f[1], f[2], f[3], NEAR, FAR)
        Matrix.translateM(viewProj, 0, -eye[0], -eye[1], -eye[2])
        val p = syncPhoto()
        if (s.photoMode) {
            if (p != null) drawPhoto(s, p, cutout = false)
        } else {
            drawCamera(s)
            if (s.cutoutMode && p != null) drawPhoto(s, p, cutout = true)
        }
    }

    /**
     * Off-axis frustum bounds (left, right, bottom, top) on the near plane, for [eye] looking
     * through the screen of [size] cut to [viewRect].
     */
    internal fun frustum(size: FloatArray, eye: FloatArray): FloatArray {
        val r = viewRect
        val x0 = (r[0] - 0.5f) * size[0]
        val y0 = (r[1] - 0.5f) * size[1]
        val x1 = x0 + r[2] * size[0]
        val y1 = y0 + r[3] * size[1]
        // The window's edges projected from the eye onto the near plane.
        val k = NEAR / eye[2]
        return floatArrayOf((x0 - eye[0]) * k, (x1 - eye[0]) * k, (y0 - eye[1]) * k, (y1 - eye[1]) * k)
    }

    /** The camera image on the plane planeDist beyond the back camera, spanning its field of view. */
    private fun drawCamera(s: State) {
        val z = s.pos[2] - s.planeDist
        val hw = s.planeDist * 0.5f / s.focalNorm[0]
        val hh = s.planeDist * 0.5f / s.focalNorm[1]
        quad.position(0)
        // Strip order: bottom left, bottom right, top left, top right.
        for (i in 0..3) {
            val u = (i and 1).toFloat()
            val v = (i shr 1).toFloat()
            quad.put(s.pos[0] + (2 * u - 1) * hw).put(s.pos[1] + (2 * v - 1) * hh).put(z).put(u).put(v)
        }
        // Screen uv turned about the centre into the upright image, then SurfaceTexture's transform.
        Matrix.setIdentityM(uvMatrix, 0)
        Matrix.translateM(uvMatrix, 0, 0.5f, 0.5f, 0f)
        Matrix.rotateM(uvMatrix, 0, s.rotation.toFloat(), 0f, 0f, 1f)
        Matrix.translateM(uvMatrix, 0, -0.5f, -0.5f, 0f)
        Matrix.multiplyMM(texMatrix, 0, stMatrix, 0, uvMatrix, 0)

        val prog = cameraProgram
        GLES20.glUseProgram(prog)
        setCommon(prog, s)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(prog, "uTexMatrix"), 1, false, texMatrix, 0)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTexture)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        quad.position(0)
        GLES20.glVertexAttribPointer(A_POS, 3, GLES20.GL_FLOAT, false, 20, quad)
        quad.position(3)
        GLES20.glVertexAttribPointer(A_UV, 2, GLES20.GL_FLOAT, false, 20, quad)
        GLES20.glEnableVertexAttribArray(A_POS)
        GLES20.glEnableVertexAttribArray(A_UV)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    /**
     * The photo mesh over its background layer, or (cutout) the person mesh alone, its alpha from
     * the matte and, below cutoutDepth 1, the photo's depth.
     */
    private fun drawPhoto(s: State, p: PhotoData, cutout: Boolean) {
        updateMeshes(s, p, cutout)
        val prog = photoProgram
        GLES20.glUseProgram(prog)
        setCommon(prog, s)
        GLES20.glUniform1f(GLES20.glGetUniformLocation(prog, "uFocus"), p.eyeFocus ?: s.depthFocus)
        GLES20.glUniform1f(GLES20.glGetUniformLocation(prog, "uBlur"), s.depthBlur * BLUR_PER_DEPTH)
        GLES20.glUniform1f(GLES20.glGetUniformLocation(prog, "uCutout"), if (cutout) 1f else 0f)
        // PhotoMesh.cutoutDepth's rule: from 0.999 up only the person is kept.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(prog, "uThreshold"),
            if (s.cutoutDepth < 0.999f) s.cutoutDepth else 2f)
        bindTexture(GLES20.GL_TEXTURE_2D, photoTextures[TEX_MATTE], unit = 3)
        bindTexture(GLES20.GL_TEXTURE_2D, photoTextures[TEX_DEPTH], unit = 4)
        GLES20.glEnable(GLES20.GL_DEPTH_TEST)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        // The background has nothing behind it, so its edges are never hidden.
        backgroundBuffers?.let { drawMesh(it, TEX_BACKGROUND, edgeMm = 0f) }
        drawMesh(meshBuffers!!, TEX_PHOTO, edgeMm = s.depthStrength)
        GLES20.glDisable(GLES20.GL_BLEND)
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        GLES20.glDisableVertexAttribArray(A_EDGE)
    }

    /** Rebuilds the meshes when their key changes (photo, screen size, depth, cutout). */
    private fun updateMeshes(s: State, p: PhotoData, cutout: Boolean) {
        val key = PhotoMesh.Key(p, s.size[0], s.size[1], s.depthStrength, s.depthFocus,
            if (cutout) s.cutoutDepth else null)
        if (meshBuffers?.mesh?.key == key) return
        meshBuffers?.delete()
        backgroundBuffers?.delete()
        // A 255-cell long side keeps at most 256 x 256 vertices, what 16-bit indices reach.
        val grid = if (wideIndices) GRID_WIDE else GRID_SHORT
        val depth = if (cutout) PhotoMesh.cutoutDepth(p.depth, p.person, s.cutoutDepth) else p.depth
        meshBuffers = MeshBuffers(PhotoMesh(key, depth, 0f, grid, wideIndices))
        backgroundBuffers = if (cutout) null
            else MeshBuffers(PhotoMesh(key, p.background.depth, BACKGROUND_OFFSET_MM, grid, wideIndices))
    }

    /** One mesh with three colour textures from [first]: sharp, then the two blur levels. */
    private fun drawMesh(b: MeshBuffers, first: Int, edgeMm: Float) {
        for (i in 0..2) bindTexture(GLES20.GL_TEXTURE_2D, photoTextures[first + i], unit = i)
        GLES20.glUniform1f(GLES20.glGetUniformLocation(photoProgram, "uEdgeMm"), edgeMm)
        for ((attr, n) in listOf(A_POS to 3, A_UV to 2, A_EDGE to 3)) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, b.ids[attr])
            GLES20.glVertexAttribPointer(attr, n, GLES20.GL_FLOAT, false, 0, 0)
            GLES20.glEnableVertexAttribArray(attr)
        }
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, b.ids[3])
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, b.mesh.indexCount,
            if (b.mesh.wideIndices) GLES20.GL_UNSIGNED_INT else GLES20.GL_UNSIGNED_SHORT, 0)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0)
    }

    /** Uploads a new photo's textures once, deleting the previous photo's. */
    private fun syncPhoto(): PhotoData? {
        val p = photo ?: return null
        if (p === uploaded) return p
        if (uploaded != null) GLES20.glDeleteTextures(TEXTURE_COUNT, photoTextures, 0)
        uploaded = p
        GLES20.glGenTextures(TEXTURE_COUNT, photoTextures, 0)
        val bitmaps = listOf<Bitmap>(p.bitmap, p.blurs[0], p.blurs[1],
            p.background.bitmap, p.backgroundBlurs[0], p.backgroundBlurs[1])
        for ((i, bitmap) in bitmaps.withIndex()) {
            bindTexture(GLES20.GL_TEXTURE_2D, photoTextures[i])
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
        }
        // No matte (no person) keeps nothing of it.
        luminance(photoTextures[TEX_MATTE], p.personMatte ?: DepthMap(1, 1, floatArrayOf(0f)))
        luminance(photoTextures[TEX_DEPTH], p.depth)
        return p
    }

    private fun luminance(texture: Int, map: DepthMap) {
        val bytes = ByteBuffer.allocateDirect(map.values.size)
        for (v in map.values) bytes.put((v.coerceIn(0f, 1f) * 255f).roundToInt().toByte())
        bytes.position(0)
        bindTexture(GLES20.GL_TEXTURE_2D, texture)
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, map.width, map.height, 0,
            GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, bytes)
    }

    /** Binds [texture] on [unit] with linear filtering, clamped at the edges. */
    private fun bindTexture(target: Int, texture: Int, unit: Int = 0) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit)
        GLES20.glBindTexture(target, texture)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    }

    /** The view-projection and the colour settings, shared by both programs. */
    private fun setCommon(prog: Int, s: State) {
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(prog, "uMvp"), 1, false, viewProj, 0)
        GLES20.glUniform3fv(GLES20.glGetUniformLocation(prog, "uGain"), 1, s.colorGain, 0)
        GLES20.glUniform1f(GLES20.glGetUniformLocation(prog, "uContrast"), s.contrast)
        GLES20.glUniform1f(GLES20.glGetUniformLocation(prog, "uSaturation"), s.saturation)
    }

    private fun program(vs: String, fs: String): Int {
        val prog = GLES20.glCreateProgram()
        for ((type, src) in listOf(GLES20.GL_VERTEX_SHADER to vs, GLES20.GL_FRAGMENT_SHADER to fs)) {
            val shader = GLES20.glCreateShader(type)
            GLES20.glShaderSource(shader, src)
            GLES20.glCompileShader(shader)
            val ok = IntArray(1)
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, ok, 0)
            check(ok[0] != 0) { "shader: " + GLES20.glGetShaderInfoLog(shader) }
            GLES20.glAttachShader(prog, shader)
            GLES20.glDeleteShader(shader)
        }
        GLES20.glBindAttribLocation(prog, A_POS, "aPos")
        GLES20.glBindAttribLocation(prog, A_UV, "aUv")
        GLES20.glBindAttribLocation(prog, A_EDGE, "aEdge")
        GLES20.glLinkProgram(prog)
        return prog
    }

    /** A mesh's vertex buffers (positions, uvs, edges, by attribute) and index buffer on the GPU. */
    private class MeshBuffers(val mesh: PhotoMesh) {
        val ids = IntArray(4).also { GLES20.glGenBuffers(4, it, 0) }

        init {
            upload(GLES20.GL_ARRAY_BUFFER, ids[A_POS], mesh.positions, mesh.positions.capacity() * 4)
            upload(GLES20.GL_ARRAY_BUFFER, ids[A_UV], mesh.uvs, mesh.uvs.capacity() * 4)
            upload(GLES20.GL_ARRAY_BUFFER, ids[A_EDGE], mesh.edges, mesh.edges.capacity() * 4)
            upload(GLES20.GL_ELEMENT_ARRAY_BUFFER, ids[3], mesh.indices,
                mesh.indexCount * if (mesh.wideIndices) 4 else 2)
        }

        private fun upload(target: Int, id: Int, data: Buffer, bytes: Int) {
            GLES20.glBindBuffer(target, id)
            GLES20.glBufferData(target, bytes, data, GLES20.GL_STATIC_DRAW)
            GLES20.glBindBuffer(target, 0)
        }

        fun delete() = GLES20.glDeleteBuffers(4, ids, 0)
    }

    companion object {
        private const val NEAR = 10f
        private const val FAR = 50000f
        private const val A_POS = 0
        private const val A_UV = 1
        private const val A_EDGE = 2
        private const val GRID_WIDE = 384
        private const val GRID_SHORT = 255
        /** The background layer sits this far behind the photo, so the photo wins the depth test. */
        private const val BACKGROUND_OFFSET_MM = 5f
        /** Blur level (0 sharp, 1 and 2 the blur layers) per unit of depth from the focus, at depthBlur 1. */
        private const val BLUR_PER_DEPTH = 4f

        // photoTextures: photo, its 2 blurs, background, its 2 blurs, person matte, photo depth
        private const val TEX_PHOTO = 0
        private const val TEX_BACKGROUND = 3
        private const val TEX_MATTE = 6
        private const val TEX_DEPTH = 7
        private const val TEXTURE_COUNT = 8

        /** Gain, then contrast about mid grey, then saturation against Rec. 601 luma. */
        private const val GRADE = """
            uniform vec3 uGain;
            uniform float uContrast;
            uniform float uSaturation;
            vec3 grade(vec3 c) {
                c = (c * uGain - 0.5) * uContrast + 0.5;
                float l = dot(c, vec3(0.299, 0.587, 0.114));
                return clamp(mix(vec3(l), c, uSaturation), 0.0, 1.0);
            }
        """

        private const val CAMERA_VS = """
            uniform mat4 uMvp;
            uniform mat4 uTexMatrix;
            attribute vec3 aPos;
            attribute vec2 aUv;
            varying vec2 vUv;
            void main() {
                gl_Position = uMvp * vec4(aPos, 1.0);
                vUv = (uTexMatrix * vec4(aUv, 0.0, 1.0)).xy;
            }
        """

        private const val CAMERA_FS = """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            uniform samplerExternalOES uTex;
            varying vec2 vUv;
            $GRADE
            void main() {
                gl_FragColor = vec4(grade(texture2D(uTex, vUv).rgb), 1.0);
            }
        """

        /**
         * The edge field gives each vertex its side of the depth range around it (0 far end, 1
         * near end). Inside a triangle stretched across a jump the sides interpolate from 0 to 1,
         * so side * (1 - side) of the interpolated side exceeds the interpolated vSpread; on
         * smooth depth the two agree.
         */
        private const val PHOTO_VS = """
            uniform mat4 uMvp;
            attribute vec3 aPos;
            attribute vec2 aUv;
            attribute vec3 aEdge;
            varying vec2 vUv;
            varying float vDepth;
            varying float vSide;
            varying float vSpread;
            varying float vRange;
            void main() {
                gl_Position = uMvp * vec4(aPos, 1.0);
                vUv = aUv;
                vDepth = aEdge.x;
                vRange = aEdge.z - aEdge.y;
                vSide = (aEdge.x - aEdge.y) / max(vRange, 0.0001);
                vSpread = vSide * (1.0 - vSide);
            }
        """

        /**
         * Blur: level 0..2 from the depth distance to the focus, mixing the sharp photo and the
         * two blur layers. Edges: a jump counts from 4 mm of depth (uEdgeMm is mm per unit depth).
         */
        private const val PHOTO_FS = """
            precision mediump float;
            uniform sampler2D uTex0;
            uniform sampler2D uTex1;
            uniform sampler2D uTex2;
            uniform sampler2D uMatte;
            uniform sampler2D uDepth;
            uniform float uFocus;
            uniform float uBlur;
            uniform float uEdgeMm;
            uniform float uCutout;
            uniform float uThreshold;
            varying vec2 vUv;
            varying float vDepth;
            varying float vSide;
            varying float vSpread;
            varying float vRange;
            $GRADE
            void main() {
                float t = clamp(abs(vDepth - uFocus) * uBlur, 0.0, 2.0);
                vec3 c = mix(texture2D(uTex0, vUv).rgb, texture2D(uTex1, vUv).rgb, min(t, 1.0));
                c = mix(c, texture2D(uTex2, vUv).rgb, max(t - 1.0, 0.0));
                float tear = (vSide * (1.0 - vSide) - vSpread) * smoothstep(4.0, 8.0, vRange * uEdgeMm);
                float a = 1.0 - smoothstep(0.03, 0.1, tear);
                if (uCutout > 0.5) {
                    float near = smoothstep(uThreshold - 0.02, uThreshold + 0.02, texture2D(uDepth, vUv).r);
                    a *= max(texture2D(uMatte, vUv).r, near);
                }
                if (a < 0.01) discard;
                gl_FragColor = vec4(grade(c), a);
            }
        """
    }
}
