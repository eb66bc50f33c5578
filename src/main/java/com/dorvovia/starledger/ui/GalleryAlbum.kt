/*
 * Holds one album's id, name, item count and cover image reference.
 */
package com.dorvovia.starledger.ui

import android.net.Uri

internal data class GalleryAlbum(
    val id: String,
    val name: String,
    val count: Int,
    val coverUri: Uri,
    val coverId: Long,
)
