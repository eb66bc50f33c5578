/*
 * Imports an image picked by URI into app-private storage as a JPEG and manages such files per
 * owner under filesDir/images/<ownerId>. importImage reads the bytes once, decodes them, applies
 * EXIF rotation, caps the long side at MAX_DIM and paints transparency onto white. It then writes
 * the file and returns its path relative to filesDir, or null on any failure. resolve and
 * writeEntry accept only paths with the images/ prefix. pruneOwner, deleteOwner and clearAll
 * remove files by owner or all at once.
 */
package com.dorvovia.starledger.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.net.Uri
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

object ImageStore {

    private const val TAG = "ImageStore"
    private const val MAX_DIM = 1280
    private const val JPEG_QUALITY = 85

    fun imagesDir(context: Context): File = File(context.filesDir, "images")

    fun resolve(context: Context, relPath: String): File? {
        // Paths outside images/, or containing ".." anywhere, return null, just as a missing file
        // does.
        if (!relPath.startsWith("images/") || relPath.contains("..")) return null
        val f = File(context.filesDir, relPath)
        return f.takeIf { it.exists() }
    }

    fun importImage(context: Context, uri: Uri, ownerId: String): String? = try {
        val cr = context.contentResolver
        // The bytes are read once so one buffer feeds both the decoder and the EXIF reader; a URI
        // that cannot be opened gives null here.
        val bytes = cr.openInputStream(uri)?.use { it.readBytes() }
        if (bytes == null || bytes.isEmpty()) {
            Log.w(TAG, "openInputStream empty: $uri")
            null
        } else {
            // Bounds are read first so a large photo is decoded already sampled down.
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
            opts.inSampleSize = sampleSize(opts.outWidth, opts.outHeight)
            opts.inJustDecodeBounds = false
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
            if (bmp == null) {
                Log.w(TAG, "decodeByteArray failed: $uri (${bytes.size} bytes)")
                null
            } else {
                val exif = runCatching { ExifInterface(ByteArrayInputStream(bytes)) }.getOrNull()
                // If rotation throws, the decoded bitmap is kept unrotated.
                val oriented = runCatching { applyExifRotation(exif, bmp) }.getOrDefault(bmp)
                val scaled = downscale(oriented)
                // Bitmaps without alpha skip the white fill and go straight to JPEG.
                val flat = if (!scaled.hasAlpha()) scaled else flattenOnWhite(scaled)

                val dir = File(imagesDir(context), ownerId).apply { mkdirs() }
                // The file name is the first 8 characters of a random UUID plus ".jpg".
                val name = UUID.randomUUID().toString().take(8) + ".jpg"
                val f = File(dir, name)
                // The returned "images/<ownerId>/<name>" form is what resolve takes, and
                // pruneOwner compares only its last segment.
                FileOutputStream(f).use { flat.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
                Log.i(TAG, "imported $uri -> ${f.name} (${flat.width}x${flat.height})")
                "images/$ownerId/$name"
            }
        }
    } catch (e: Exception) { Log.e(TAG, "importImage failed: $uri", e); null }

    /** JPEG 无 alpha：透明区域铺白再写盘（避免变黑）。 */
    private fun flattenOnWhite(src: Bitmap): Bitmap =
        Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888).apply {
            val cv = Canvas(this)
            cv.drawColor(android.graphics.Color.WHITE)
            cv.drawBitmap(src, 0f, 0f, null)
        }

    /** 删除 ownerDir 下不在 kept 中的文件。 */
    fun pruneOwner(context: Context, ownerId: String, kept: List<String>) {
        val dir = File(imagesDir(context), ownerId)
        // Only the name after the last '/' is compared, so kept entry "images/o1/ab12cd34.jpg"
        // protects file ab12cd34.jpg.
        val keep = kept.map { it.substringAfterLast('/') }.toSet()
        // A missing owner directory makes listFiles return null, and nothing is deleted.
        dir.listFiles()?.forEach { if (it.name !in keep) it.delete() }
    }

    fun deleteOwner(context: Context, ownerId: String) { File(imagesDir(context), ownerId).deleteRecursively() }

    /** 把一条 images/ 下的条目落盘（前缀校验，拒绝含 .. 的路径段）。 */
    fun writeEntry(context: Context, relPath: String, bytes: ByteArray): Boolean {
        // Only a whole ".." segment is rejected here, so a name such as "a..b" passes, unlike in
        // resolve.
        if (!relPath.startsWith("images/") || relPath.split('/').any { it == ".." }) return false
        return try {
            val out = File(context.filesDir, relPath)
            out.parentFile?.mkdirs()
            // Missing parent folders are created first; any I/O exception returns false instead of
            // propagating.
            out.writeBytes(bytes); true
        } catch (e: Exception) { false }
    }

    fun clearAll(context: Context) { imagesDir(context).deleteRecursively() }

    private fun sampleSize(w: Int, h: Int): Int {
        var s = 1
        val maxSide = maxOf(w, h)
        while (maxSide / (s * 2) >= MAX_DIM / 2) s *= 2
        return s
    }

    private fun applyExifRotation(exif: ExifInterface?, bitmap: Bitmap): Bitmap {
        // With no EXIF data or no orientation tag, the image is treated as normal.
        val orientation = exif?.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) ?: ExifInterface.ORIENTATION_NORMAL
        // Only the three pure rotations turn the image; flip and transpose orientations map to 0
        // and leave the bitmap as decoded.
        val degrees = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        if (degrees == 0f) return bitmap
        val m = Matrix().apply { postRotate(degrees) }
        // For 90 and 270 degrees the output swaps width and height; the last argument turns on
        // filtering while transforming.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, m, true)
    }

    private fun downscale(src: Bitmap): Bitmap {
        val maxSide = maxOf(src.width, src.height)
        if (maxSide <= MAX_DIM) return src
        // Example: 4000x3000 gives ratio 0.32 and a 1280x960 result, so the long side lands
        // exactly on MAX_DIM.
        val ratio = MAX_DIM.toFloat() / maxSide
        // For 5000x2, height 2 times 0.256 truncates to 0, and coerceAtLeast keeps it at 1.
        val w = (src.width * ratio).toInt().coerceAtLeast(1)
        val h = (src.height * ratio).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(src, w, h, true)
    }
}
