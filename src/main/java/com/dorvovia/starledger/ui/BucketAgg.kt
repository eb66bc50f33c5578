/*
 * Gathers Uris for one group; name can be reassigned, firstId is fixed.
 */
package com.dorvovia.starledger.ui

import android.net.Uri

/** 按分组汇总的 Uri 列表；firstId 为该组首条记录的 id。 */
private class BucketAgg(var name: String, val firstId: Long) {
    val uris: MutableList<Uri> = mutableListOf()
}
