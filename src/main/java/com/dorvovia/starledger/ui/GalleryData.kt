/*
 * Pairs the gallery's item list with its album list.
 */
package com.dorvovia.starledger.ui

internal data class GalleryData(
    val items: List<GalleryItem>,
    val albums: List<GalleryAlbum>,
)
