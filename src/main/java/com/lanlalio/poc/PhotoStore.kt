package com.lanlalio.poc

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException

/**
 * Stores the imported photo and its depth maps as app internal storage files.
 */
object PhotoStore {

    private const val PREFS = "photo"
    private const val DIR = "photo"
    private const val PHOTO_FILE = "photo.jpg"
    private const val DEPTH_FILE = "depth.bin"
    // Depth as estimated, before refinement.
    private const val RAW_DEPTH_FILE = "depth_raw.bin"
    private const val KEY_REFINED_VERSION = "refinedVersion"
    private const val BACKGROUND_FILE = "background.png"
    private const val PERSON_FILE = "person.bin"
    private const val KEY_PERSON_VERSION = "personVersion"
    private const val KEY_BACKGROUND_VERSION = "backgroundVersion"
    private const val KEY_BACKGROUND_ALGORITHM = "backgroundAlgorithm"
    private const val KEY_VERSION = "version"

    // Stores the estimated eye depth, or an absent NaN value.
    private const val KEY_EYE_FOCUS = "eyeFocus"
    private const val KEY_EYE_VERSION = "eyeFocusVersion"

    private const val MAX_SIZE = 2048
    private const val TAG = "PhotoStore"


    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)


    private fun dir(context: Context): File =
        File(context.applicationContext.filesDir, DIR)


    /**
     * Version of the saved photo. (0 is a no photo sentinel value)
     */
    fun version(context: Context): Long = prefs(context).getLong(KEY_VERSION, 0)


    /**
     * Checks if a photo exists.
     */
    fun hasPhoto(context: Context): Boolean = version(context) != 0L


    fun registerListener(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        prefs(context).registerOnSharedPreferenceChangeListener(listener)
    }


    fun unregisterListener(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        prefs(context).unregisterOnSharedPreferenceChangeListener(listener)
    }


    /**
     * Imports a photo and generates a depth map.
     */
    @Synchronized
    fun import(context: Context, uri: Uri) {
        // Caps the longest side at MAX_SIZE: 4000x3000 becomes 2048x1536, and smaller images keep
        // their size. The software allocator keeps the pixels readable by the processing that
        // follows.
        val bitmap = ImageDecoder.decodeBitmap(
            ImageDecoder.createSource(context.contentResolver, uri)
        ) { decoder, info, _ ->
            val scale = MAX_SIZE.toFloat() / maxOf(info.size.width, info.size.height)
            if (scale < 1f) {
                decoder.setTargetSize(
                    (info.size.width * scale).toInt(),
                    (info.size.height * scale).toInt(),
                )
            }
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }

        // Depth comes first because the mask is built at the depth map's size and refinement needs
        // both.
        val depth = DepthEstimator(context).use { it.estimate(bitmap) }
        val person = PhotoSegmenter.personMask(context, bitmap, depth.width, depth.height)
        val refinedDepth = DepthRefiner.refine(bitmap, depth, person)

        val dir = dir(context)
        dir.mkdirs()

        // Creates a temp file and atomically switches it on success of saving
        val photoTemp = File(dir, "$PHOTO_FILE.tmp")
        photoTemp.outputStream().use { output ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 92, output)
        }
        // No photo is stored until the new version is written below, so a failure while the
        // files are replaced never pairs the new photo with the old depth, mask or eye focus.
        prefs(context).edit().putLong(KEY_VERSION, 0).commit()
        if (!photoTemp.renameTo(File(dir, PHOTO_FILE))) {
            throw IllegalStateException("保存に失敗しました")
        }

        // Saves both raw and refined depth, so refinement can be redone from raw.
        write(File(dir, RAW_DEPTH_FILE), depth)
        // The raw depth is kept so load can refine again without estimating depth again.
        write(File(dir, DEPTH_FILE), refinedDepth)
        writePerson(dir, person)
        // The preferences are written only after every file is saved. All versions get the same
        // value, so load treats the refined depth, mask and eye focus as current.
        val version = System.currentTimeMillis()
        // Precomputes the eye focus depth; NaN marks its absence.
        val eye: Float? = PhotoEyes.focusDepth(context, bitmap, refinedDepth)
        // The background version is not set here, so the next load builds the background again for
        // this photo.
        prefs(context).edit()
            .putFloat(KEY_EYE_FOCUS, eye ?: Float.NaN)
            .putLong(KEY_EYE_VERSION, version)
            .putLong(KEY_REFINED_VERSION, version)
            .putLong(KEY_PERSON_VERSION, version)
            .putLong(KEY_VERSION, version)
            .apply()
    }

    @Throws(IOException::class)
    private fun writePerson(dir: File, person: DepthMap?) {
        val file = File(dir, PERSON_FILE)
        // With no person, the old file is deleted so a mask from an earlier photo is never read
        // back.
        if (person == null) {
            file.delete()
        } else {
            write(file, person)
        }
    }

    @Throws(IOException::class)
    private fun person(
        context: Context,
        dir: File,
        photo: Bitmap,
        depth: DepthMap,
        version: Long,
    ): DepthMap? {
        val prefs = prefs(context)
        val file = File(dir, PERSON_FILE)
        // Regenerates the person mask only when its version differs from the photo's.
        if (prefs.getLong(KEY_PERSON_VERSION, 0) == version) {
            // A current version with no file means the last segmentation found no person.
            return if (file.exists()) read(file) else null
        }
        val person =
            PhotoSegmenter.personMask(context, photo, depth.width, depth.height)
        writePerson(dir, person)
        prefs.edit().putLong(KEY_PERSON_VERSION, version).apply()
        return person
    }


    /**
     * Saves float depth map data to a file through a buffered temp file.
     */
    @Throws(IOException::class)
    private fun write(file: File, map: DepthMap) {
        // Layout is two big-endian ints, width then height, then width*height big-endian floats. A
        // 256x192 map takes 8 + 196608 bytes.
        val temp = File(file.path + ".tmp")
        DataOutputStream(temp.outputStream().buffered()).use { output ->
            output.writeInt(map.width)
            output.writeInt(map.height)
            for (value in map.values) {
                output.writeFloat(value)
            }
        }
        if (!temp.renameTo(file)) {
            throw IllegalStateException("保存に失敗しました")
        }
    }


    /**
     * Loads float depth map data from a file through a buffered stream.
     */
    @Throws(IOException::class)
    private fun read(file: File): DepthMap =
        DataInputStream(file.inputStream().buffered()).use { input ->
            val width = input.readInt()
            val height = input.readInt()
            // The size comes from the file header. A short file makes readFloat throw
            // EOFException, which load turns into null.
            val values = FloatArray(width * height)
            for (i in values.indices) {
                values[i] = input.readFloat()
            }
            DepthMap(width, height, values)
        }

    /**
     * Returns the eye focus depth, recomputing and caching it when its
     * version differs from the photo's. A cached NaN means no focus.
     */
    private fun eyeFocus(
        context: Context,
        photo: Bitmap,
        depth: DepthMap,
        version: Long,
    ): Float? {
        val prefs = prefs(context)
        val eye =
            if (prefs.getLong(KEY_EYE_VERSION, 0) == version) {
                // A NaN stored here means no focus was found, so that result is cached too and not
                // computed again.
                prefs.getFloat(KEY_EYE_FOCUS, Float.NaN)
            } else {
                (PhotoEyes.focusDepth(context, photo, depth) ?: Float.NaN).also {
                    prefs.edit()
                        .putFloat(KEY_EYE_FOCUS, it)
                        .putLong(KEY_EYE_VERSION, version)
                        .apply()
                }
            }
        // The NaN marker becomes null for callers.
        return eye.takeIf { !it.isNaN() }
    }


    /**
     * Loads the latest photo data from the app internal storage.
     * Regenerates refined depth and background when their versions are out of sync.
     */
    @Synchronized
    fun load(context: Context): PhotoData? {
        val version = version(context)
        if (version == 0L) {
            return null
        }
        val dir = dir(context)
        return try {
            // decodeFile returns null for a missing or unreadable file, and load then returns
            // null.
            val photo = BitmapFactory.decodeFile(File(dir, PHOTO_FILE).path)
                ?: return null
            var depth = read(File(dir, DEPTH_FILE))
            val prefs = prefs(context)

            // Re-runs refinement when the refined depth is older than the photo.
            if (prefs.getLong(KEY_REFINED_VERSION, 0) != version) {
                val start = SystemClock.elapsedRealtime()
                val rawFile = File(dir, RAW_DEPTH_FILE)
                val raw = if (rawFile.exists()) {
                    read(rawFile)
                } else {
                    // Saves raw depth for old generated photos
                    write(rawFile, depth)
                    depth
                }
                val person =
                    PhotoSegmenter.personMask(context, photo, raw.width, raw.height)
                depth = DepthRefiner.refine(photo, raw, person)
                write(File(dir, DEPTH_FILE), depth)
                // Resets eye & background as refined depth has changed
                prefs.edit()
                    .putLong(KEY_REFINED_VERSION, version)
                    .putLong(KEY_EYE_VERSION, 0)
                    .putLong(KEY_BACKGROUND_VERSION, 0)
                    .apply()
                Log.i(TAG, "refined old depth: ${SystemClock.elapsedRealtime() - start} ms")
            }

            val backgroundStart = SystemClock.elapsedRealtime()
            val backgroundFile = File(dir, BACKGROUND_FILE)
            // A cached background is used only if it matches this photo and was saved with the
            // current ALGORITHM_VERSION, so raising that drops all cached backgrounds.
            val cached = if (
                prefs.getLong(KEY_BACKGROUND_VERSION, 0) == version &&
                backgroundFile.exists() &&
                prefs.getInt(KEY_BACKGROUND_ALGORITHM, 0) == PhotoBackground.ALGORITHM_VERSION
            ) {
                BitmapFactory.decodeFile(backgroundFile.path)
            } else {
                null
            }
            val background = PhotoBackground.build(photo, depth, cached) { rgba, hole, width, height ->
                val start = SystemClock.elapsedRealtime()
                PhotoInpainter.inpaint(context, rgba, hole, width, height).also {
                    Log.i(TAG, "inpainting: ${SystemClock.elapsedRealtime() - start} ms")
                }
            }
            // Only a freshly inpainted background is saved. Its version is recorded only after the
            // rename succeeds; otherwise it is built again on the next load.
            if (cached == null && background.inpainted) {
                val temp = File(dir, "$BACKGROUND_FILE.tmp")
                temp.outputStream().use { output ->
                    background.bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
                }
                if (temp.renameTo(backgroundFile)) {
                    prefs.edit()
                        .putLong(KEY_BACKGROUND_VERSION, version)
                        .putInt(KEY_BACKGROUND_ALGORITHM, PhotoBackground.ALGORITHM_VERSION)
                        .apply()
                }
            }
            // Runs after any refinement, so a new mask matches the current depth map's size.
            val person = person(context, dir, photo, depth, version)
            val photoBlurs = PhotoBlur.levels(photo, depth)
            val backgroundBlurs =
                PhotoBlur.levels(background.bitmap, background.depth)
            PhotoData(
                bitmap = photo,
                depth = depth,
                background = background,
                blurs = photoBlurs,
                backgroundBlurs = backgroundBlurs,
                eyeFocus = eyeFocus(context, photo, depth, version),
                version = version,
                person = person,
                personMatte = person?.let { PhotoMatte.refine(photo, it) },
            ).also {
                val duration = SystemClock.elapsedRealtime() - backgroundStart
                Log.i(TAG, "background and blur layers: $duration ms")
            }
        } catch (e: Exception) {
            // Any failure in reading or rebuilding yields null rather than partial photo data.
            Log.w(TAG, "load failed", e)
            null
        }
    }
}
