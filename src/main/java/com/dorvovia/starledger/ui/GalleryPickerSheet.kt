/*
 * The bottom sheet that ImagePickerSection and AvatarPickerSection open to add images: it lists the
 * device's images (newest first) with one chip per album, lets the user tick up to [max] of them
 * and hands the ticked URIs back through onImported. A link opens the system photo picker instead.
 * The gallery is read from MediaStore off the main thread; when the query fails or returns nothing
 * the sheet shows only a hint and the system-picker link.
 */
package com.dorvovia.starledger.ui

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dorvovia.starledger.ui.theme.Brand
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lets the user tick up to [max] device images. [onImported] gets the ticked URIs in tick order,
 * [onPick] asks the caller to open the system photo picker, and [onDismiss] closes the sheet.
 */
@Composable
internal fun GalleryPickerSheet(
    max: Int,
    onDismiss: () -> Unit,
    onPick: () -> Unit,
    onImported: (List<Uri>) -> Unit,
) {
    val context = LocalContext.current
    // The gallery is read again once the read permission is granted.
    val readPermission = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE
    var granted by remember { mutableStateOf(context.checkSelfPermission(readPermission) == PackageManager.PERMISSION_GRANTED) }
    val askRead = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
    LaunchedEffect(Unit) { if (!granted) askRead.launch(readPermission) }
    // null while loading, then the loaded gallery (empty when it cannot be read).
    val gallery by produceState<GalleryData?>(null, granted) {
        value = withContext(Dispatchers.IO) { loadGallery(context) }
    }
    // null selects every album.
    var albumId by remember { mutableStateOf<String?>(null) }
    val picked = remember { mutableStateListOf<GalleryItem>() }

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Brand.card) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                SectionLabel("选择图片", "最多 $max 张")
                Spacer(Modifier.weight(1f))
                DialogActionText(text = "系统相册", color = Brand.leaf, onClick = onPick)
            }
            val data = gallery
            when {
                data == null -> GalleryHint("正在读取相册…")
                data.items.isEmpty() -> GalleryHint("没有可显示的图片，可点「系统相册」选择")
                else -> {
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        SelectableChip("全部 ${data.items.size}", albumId == null) { albumId = null }
                        data.albums.forEach { album ->
                            SelectableChip("${album.name} ${album.count}", albumId == album.id) { albumId = album.id }
                        }
                    }
                    val shown = if (albumId == null) data.items else data.items.filter { it.bucketId == albumId }
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(4),
                        modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        items(shown, key = { it.id }) { item ->
                            val order = picked.indexOf(item)
                            GalleryCell(item, if (order >= 0) order + 1 else null) {
                                when {
                                    order >= 0 -> picked.removeAt(order)
                                    // With a single slot a new tick replaces the old one.
                                    max == 1 -> { picked.clear(); picked.add(item) }
                                    picked.size < max -> picked.add(item)
                                }
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                DialogActionText(text = "取消", onClick = onDismiss)
                Spacer(Modifier.weight(1f))
                DialogActionPrimary(
                    text = "添加（${picked.size}/$max）",
                    enabled = picked.isNotEmpty(),
                    onClick = { onImported(picked.map { it.uri }) }
                )
            }
        }
    }
}

@Composable
private fun GalleryHint(text: String) {
    Box(Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
        Text(text, color = Brand.grayText, fontSize = 12.sp)
    }
}

/** One square thumbnail; [order] is its 1-based tick number, or null when not ticked. */
@Composable
private fun GalleryCell(item: GalleryItem, order: Int?, onClick: () -> Unit) {
    val shape = RoundedCornerShape(8.dp)
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .clip(shape)
            .background(Brand.chipIdle)
            .clickable(onClick = onClick)
    ) {
        AsyncImage(
            model = item.uri,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize()
        )
        if (order != null) {
            Box(Modifier.fillMaxSize().border(2.dp, Brand.orange, shape))
        }
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(4.dp)
                .size(20.dp)
                .clip(CircleShape)
                .background(if (order != null) Brand.orange else Color(0x66000000))
                .border(1.dp, Color.White, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            if (order != null) Text("$order", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Reads every image from MediaStore, newest first, and groups them by bucket into albums (largest
 * first) whose cover is the album's newest image. Any failure, such as a missing read permission,
 * gives an empty gallery.
 */
private fun loadGallery(context: Context): GalleryData {
    val items = mutableListOf<GalleryItem>()
    runCatching {
        val projection = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
        )
        context.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            projection,
            null,
            null,
            "${MediaStore.Images.Media.DATE_ADDED} DESC",
        )?.use { c ->
            val idCol = c.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
            val bucketCol = c.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID)
            val nameCol = c.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
            while (c.moveToNext()) {
                val id = c.getLong(idCol)
                items += GalleryItem(
                    id = id,
                    uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id),
                    bucketId = c.getString(bucketCol).orEmpty(),
                    bucketName = c.getString(nameCol) ?: "未命名",
                )
            }
        }
    }
    // items is newest first, so each group's first entry is that album's cover.
    val albums = items.groupBy { it.bucketId }.map { (bucketId, list) ->
        GalleryAlbum(
            id = bucketId,
            name = list.first().bucketName,
            count = list.size,
            coverUri = list.first().uri,
            coverId = list.first().id,
        )
    }.sortedByDescending { it.count }
    return GalleryData(items, albums)
}
