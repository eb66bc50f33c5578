/*
 * Describes one image by id and URI, with its bucket id and name.
 */
package com.dorvovia.starledger.ui

import android.net.Uri

internal data class GalleryItem(
    val id: Long,
    val uri: Uri,
    val bucketId: String,
    val bucketName: String,
)
