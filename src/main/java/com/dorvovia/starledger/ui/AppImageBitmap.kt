/*
 * Resolves a relative path through ImageStore, then decodes the file twice: once to read its
 * dimensions, once subsampled.
 */
package com.dorvovia.starledger.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.dorvovia.starledger.data.ImageStore

// Decodes the stored image downsampled to roughly twice the requested size; null if missing or undecodable.
internal fun loadAppImageBitmap(context: Context, relPath: String, size: Float): Bitmap? =
    ImageStore.resolve(context, relPath)?.let { file ->
        runCatching {
            // The first pass reads only width and height and allocates no pixels.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, bounds)
            // For example, a size of 20 gives 40, which is raised to the floor of 64.
            val target = (size * 2f).toInt().coerceAtLeast(64)
            val options = BitmapFactory.Options().apply {
                // The larger axis ratio wins, so 1000x800 with target 100 gives 10.
                inSampleSize = maxOf(bounds.outWidth / target, bounds.outHeight / target).coerceAtLeast(1)
            }
            BitmapFactory.decodeFile(file.absolutePath, options)
        }.getOrNull()
    }
