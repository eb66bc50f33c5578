/*
 * Compose UI for attaching images to a record and choosing an avatar: each picked image is copied
 * by ImageStore.importImage, and the relative path it returns is what the lists hold.
 * ImagePickerSection keeps the drag state (dragFrom, dragShift), while each ImageCell reports its
 * own finger offset through callbacks. From that offset the section derives a drop slot, moves the
 * other cells aside, and on release hands one reordered list to onChange. New images arrive either
 * straight from GalleryPickerSheet or through the system photo picker it can open, and imports
 * that return null are dropped. AppImage loads each path off the main thread and shows a
 * placeholder until the bitmap is ready.
 */
package com.dorvovia.starledger.ui

import android.graphics.Bitmap
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.snap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvovia.starledger.data.ImageStore
import com.dorvovia.starledger.ui.theme.Brand
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One slot is a cell plus the Row gap, and drag offsets are converted to whole slots with this
 * sum, so both values must match the Row's spacing.
 */
private val ImageCellSize = 76.dp
private val ImageCellGap = 12.dp

/**
 * 图片区：已选图排在新增入口前，长按可拖拽排序，首张为主图。
 * 从本机相册选图（Photo Picker）；最多 3 张。
 */
@Composable
fun ImagePickerSection(
  images: List<String>,
  ownerId: String,
  modifier: Modifier = Modifier,
  showLabel: Boolean = true,
  onChange: (List<String>) -> Unit,
) {
  val context = LocalContext.current
  var galleryOpen by remember { mutableStateOf(false) }
  // 拖拽排序：长按某张后横向跟手，按位移实时算出落点，松手一次性落位。
  val density = LocalDensity.current
  // Example: 76dp + 12dp = 88dp, which at density 2.0 gives a cellStep of 176px.
  val cellStep = with(density) { (ImageCellSize + ImageCellGap).toPx() }
  // Holds the index in images of the cell being dragged, or null when no drag is in progress.
  var dragFrom by remember { mutableStateOf<Int?>(null) }
  var dragShift by remember { mutableFloatStateOf(0f) }
  // 松手换位后的那一次布局直接归位，不播弹簧动画。
  var settleSnap by remember { mutableStateOf(false) }
  // Example: dragging from 0 with dragShift 200px and cellStep 176 gives 200/176 ≈ 1.14, which
  // rounds to 1. The coerceAtLeast(0) keeps the range valid when images is empty.
  val dropTarget =
    dragFrom?.let { from ->
      (from + (dragShift / cellStep).roundToInt()).coerceIn(0, (images.lastIndex).coerceAtLeast(0))
    }
  // The drag state is cleared before onChange so the next composition starts without a stale
  // offset. The move removes the item and then inserts it: [a,b,c] from 0 to 2 becomes [b,c] and
  // then [b,c,a].
  val onDrop = { from: Int, cells: Int ->
    val last = images.lastIndex
    val to = if (last < 0) 0 else (from + cells).coerceIn(0, last)
    dragFrom = null
    dragShift = 0f
    if (last >= 0 && to != from) {
      settleSnap = true
      val reordered = images.toMutableList()
      reordered.add(to, reordered.removeAt(from))
      onChange(reordered)
    } else {
      settleSnap = false
    }
  }
  // The cell's gesture coroutine keeps the callback it captured when it started, so reading
  // through this state makes a release use the current images list rather than an older one.
  val applyDrop by rememberUpdatedState(onDrop)
  // 换位落地后清掉 settleSnap，之后的格子恢复弹簧动画。
  LaunchedEffect(images) { if (settleSnap) settleSnap = false }
  // This cap limits how many cells are shown, when the add cell appears, and the length of every
  // merged list.
  val max = 3
  // 多选上限 = max；take(room) 只取剩余名额。
  val picker =
    rememberLauncherForActivityResult(
      ActivityResultContracts.PickMultipleVisualMedia(max),
    ) { uris ->
      if (uris.isEmpty()) return@rememberLauncherForActivityResult
      // Example: with 2 images, room is 1, so only the first returned URI is imported even though
      // the picker allowed up to 3.
      val room = (max - images.size).coerceAtLeast(0)
      val added = uris.take(room).mapNotNull { ImageStore.importImage(context, it, ownerId) }
      // take(max) trims the merged list a second time, so a result that arrives after the list has
      // grown still cannot go past the cap.
      if (added.isNotEmpty()) onChange((images + added).take(max))
    }

  Column(modifier) {
    if (showLabel) {
      SectionLabel("图片", "长按拖动排序")
      Spacer(Modifier.height(10.dp))
    }
    Row(
      horizontalArrangement = Arrangement.spacedBy(ImageCellGap),
      verticalAlignment = Alignment.Top,
    ) {
      // Only the first max entries are drawn, even if the caller passes a longer list.
      images.take(max).forEachIndexed { idx, rel ->
        // 非拖拽项按 dragFrom/dropTarget 让出落点槽位，视觉索引 visualSlot:
        // 被拖项→落点；落点与被拖原位之间的项平移一格让路。
        val shiftSlots =
          when {
            // Example: dragging index 0 to slot 2 moves items 1 and 2 one slot left (-1), and
            // dragging index 2 to slot 0 moves items 0 and 1 one slot right (+1).
            dragFrom == null || dropTarget == null || idx == dragFrom -> 0
            dragFrom!! < dropTarget!! && idx in (dragFrom!! + 1)..dropTarget!! -> -1
            dragFrom!! > dropTarget!! && idx in dropTarget!! until dragFrom!! -> 1
            else -> 0
          }
        // visualSlot only decides which cell wears the main badge during a drag, so the badge
        // moves to whichever item will end up first.
        val visualSlot =
          when {
            dragFrom == null || dropTarget == null -> idx
            idx == dragFrom -> dropTarget!!
            dragFrom!! < dropTarget!! && idx in (dragFrom!! + 1)..dropTarget!! -> idx - 1
            dragFrom!! > dropTarget!! && idx in dropTarget!! until dragFrom!! -> idx + 1
            else -> idx
          }
        // dropSlot falls back to 0 when there is no drag, and ImageCell reads it only while
        // dragging.
        ImageCell(
          rel = rel,
          index = idx,
          main = visualSlot == 0,
          dragging = dragFrom == idx,
          dropSlot = dropTarget ?: 0,
          slotShift = shiftSlots * cellStep,
          settleSnap = settleSnap,
          hinted = dragFrom != null,
          cellStep = cellStep,
          onDragStart = {
            dragFrom = idx
            dragShift = 0f
          },
          onDragMove = { dragShift = it },
          onDrop = { cells -> applyDrop(idx, cells) },
          onDragAbort = {
            dragFrom = null
            dragShift = 0f
          },
          onRemove = { onChange(images.filterIndexed { i, _ -> i != idx }) },
        )
      }
      if (images.size < max) {
        AddCell(
          // 还没有图时新增的是主图，否则是副图。
          main = images.isEmpty(),
          dimmed = dragFrom != null,
          onClick = { galleryOpen = true },
        )
      }
    }
  }
  // 图库抽屉，上限为剩余名额（至少 1）。
  if (galleryOpen) {
    // onPick closes the sheet before launching the system picker. onImported shows the toast only
    // when URIs came back and every one of them failed to import.
    GalleryPickerSheet(
      max = (max - images.size).coerceAtLeast(1),
      onDismiss = { galleryOpen = false },
      onPick = {
        galleryOpen = false
        picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
      },
      onImported = { uris ->
        galleryOpen = false
        val added = uris.mapNotNull { ImageStore.importImage(context, it, ownerId) }
        if (added.isNotEmpty()) {
          onChange((images + added).take(max))
        } else if (uris.isNotEmpty()) {
          Toast.makeText(context, "图片导入失败，换一张试试", Toast.LENGTH_SHORT).show()
        }
      },
    )
  }
}

/**
 * 头像选择：单张，点头像可更换，右上角按钮清除。
 */
@Composable
fun AvatarPickerSection(
  avatar: String,
  ownerId: String,
  modifier: Modifier = Modifier,
  onChange: (String) -> Unit,
) {
  val context = LocalContext.current
  var galleryOpen by remember { mutableStateOf(false) }
  // A cancelled pick gives a null URI, and a failed import returns null, so in both cases the
  // avatar is left unchanged.
  val picker =
    rememberLauncherForActivityResult(
      ActivityResultContracts.PickVisualMedia(),
    ) { uri -> uri?.let { ImageStore.importImage(context, it, ownerId)?.let(onChange) } }
  Column(modifier) {
    SectionLabel("头像")
    Spacer(Modifier.height(10.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
      // A blank string means there is no avatar, and the clear button sets it to "".
      if (avatar.isNotBlank()) {
        Box(modifier = Modifier.size(64.dp), contentAlignment = Alignment.TopStart) {
          AppImage(
            avatar,
            Modifier
              .fillMaxSize()
              .clip(CircleShape)
              .clickable { galleryOpen = true },
          )
          Box(
            modifier = Modifier
              .align(Alignment.TopEnd)
              .size(22.dp)
              .clip(CircleShape)
              .background(Color(0x99000000))
              .clickable { onChange("") },
            contentAlignment = Alignment.Center,
          ) {
            VibeIcon(VibeGlyph.Close, "删除头像", Modifier.size(14.dp), Color.White)
          }
        }
      } else {
        Box(
          modifier = Modifier
            .size(64.dp)
            .clip(CircleShape)
            .background(Brand.chipIdle)
            .border(1.dp, Brand.lineSoft, CircleShape)
            .clickable { galleryOpen = true },
          contentAlignment = Alignment.Center,
        ) {
          VibeIcon(VibeGlyph.Add, "添加头像", tint = Brand.leaf)
        }
      }
    }
  }
  // The sheet is limited to one pick, and onImported uses only the first URI.
  if (galleryOpen) {
    GalleryPickerSheet(
      max = 1,
      onDismiss = { galleryOpen = false },
      onPick = {
        galleryOpen = false
        picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
      },
      onImported = { uris ->
        galleryOpen = false
        uris.firstOrNull()?.let { uri ->
          ImageStore.importImage(context, uri, ownerId)?.let(onChange)
        }
      },
    )
  }
}

@Composable
private fun ImageCell(
  rel: String,
  index: Int,
  main: Boolean,
  dragging: Boolean,
  dropSlot: Int,
  slotShift: Float,
  settleSnap: Boolean,
  hinted: Boolean,
  cellStep: Float,
  onDragStart: () -> Unit,
  onDragMove: (Float) -> Unit,
  onDrop: (Int) -> Unit,
  onDragAbort: () -> Unit,
  onRemove: () -> Unit,
) {
  // The raw horizontal drag in pixels, keyed by rel so it resets when this slot shows a different
  // image.
  var offsetX by remember(rel) { mutableFloatStateOf(0f) }
  // 归位弹簧只建一次，下面三个动画共用。
  val settleSpec = remember { spring<Float>(dampingRatio = 0.72f, stiffness = 1500f) }
  // 拖拽中横向跟手（snap）；其余项按 slotShift 弹簧让位；
  // 松手换位的那一帧（settleSnap）直接 snap 归位。
  val shift by animateFloatAsState(
    targetValue = if (dragging) offsetX else slotShift,
    animationSpec = if (dragging || settleSnap) snap() else settleSpec,
    label = "cellShift",
  )
  // 拖起时放大、避让时微缩。
  val scale by animateFloatAsState(
    targetValue = when {
      dragging -> 1.07f
      // A cell shrinks only while it is being pushed aside, because slotShift is non-zero only for
      // those cells.
      slotShift != 0f -> 0.94f
      else -> 1f
    },
    animationSpec = settleSpec,
    label = "cellScale",
  )
  // 拖起时的阴影。
  val lift by animateFloatAsState(
    targetValue = if (dragging) 1f else 0f,
    animationSpec = settleSpec,
    label = "cellLift",
  )
  Box(
    modifier = Modifier
      .size(ImageCellSize)
      .zIndex(if (dragging) 2f else 0f)
      .graphicsLayer {
        translationX = shift
        scaleX = scale
        scaleY = scale
        shape = RoundedCornerShape(12.dp)
        clip = true
        // The shadow grows from 0 to 16dp as lift animates toward 1.
        shadowElevation = 16.dp.toPx() * lift
      }
      // 拖拽只认长按，不抢单击和横滑。
      .pointerInput(rel, index) {
        detectDragGesturesAfterLongPress(
          onDragStart = {
            offsetX = 0f
            onDragStart()
          },
          onDragEnd = {
            val cells = (offsetX / cellStep).roundToInt()
            offsetX = 0f
            onDrop(cells)
          },
          onDragCancel = {
            offsetX = 0f
            onDragAbort()
          },
          onDrag = { change, dragAmount ->
            change.consume()
            offsetX += dragAmount.x
            onDragMove(offsetX)
          },
        )
      },
    contentAlignment = Alignment.TopStart,
  ) {
    AppImage(
      relPath = rel,
      modifier = Modifier
        .fillMaxSize()
        .clip(RoundedCornerShape(12.dp)),
    )
    // 拖拽中被拖项描橙色边框。
    if (dragging) {
      Box(
        modifier = Modifier
          .fillMaxSize()
          .clip(RoundedCornerShape(12.dp))
          .border(1.5.dp, Brand.orange, RoundedCornerShape(12.dp)),
      )
    }
    // 没有拖拽进行时才显示删除按钮。
    if (!hinted) {
      Box(
        modifier = Modifier
          .align(Alignment.TopEnd)
          .size(22.dp)
          .clip(CircleShape)
          .background(Color(0x99000000))
          .clickable { onRemove() },
        contentAlignment = Alignment.Center,
      ) {
        VibeIcon(VibeGlyph.Close, "删除图片", Modifier.size(14.dp), Color.White)
      }
    }
    // 左下角标：拖拽中显示落点（主图/第 N 张），平时主图标「主图」。
    (
      if (dragging) {
        // dropSlot is 0-based, but the label counts from 1, so a dropSlot of 2 shows "第 3 张".
        if (dropSlot == 0) "主图" else "第 ${dropSlot + 1} 张"
      } else if (main) {
        "主图"
      } else {
        null
      }
    )
      ?.let { hint ->
        Text(
          hint,
          modifier = Modifier
            .align(Alignment.BottomStart)
            .clip(RoundedCornerShape(topEnd = 8.dp, bottomStart = 12.dp))
            .background(Brand.orange)
            .padding(horizontal = 6.dp, vertical = 2.dp),
          color = Color.White,
          fontSize = 10.sp,
        )
      }
  }
}

@Composable
private fun AddCell(
  main: Boolean,
  dimmed: Boolean = false,
  onClick: () -> Unit,
) {
  // 拖拽中整体淡化。
  val fade by animateFloatAsState(
    targetValue = if (dimmed) 0.35f else 1f,
    label = "addCellAlpha",
  )
  Box(
    modifier = Modifier
      .size(ImageCellSize)
      .graphicsLayer { alpha = fade }
      .clip(RoundedCornerShape(12.dp))
      .background(Brand.chipIdle)
      .border(1.dp, Brand.lineSoft, RoundedCornerShape(12.dp))
      .clickable(onClick = onClick),
    contentAlignment = Alignment.Center,
  ) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
      VibeIcon(VibeGlyph.Add, "添加图片", tint = Brand.orange)
      Text(
        if (main) "主图" else "副图",
        color = Brand.grayText,
        fontSize = 10.sp,
      )
    }
  }
}

@Composable
fun AppImage(
  relPath: String,
  modifier: Modifier = Modifier,
  /** 目标显示尺寸（dp）。 */
  size: Dp = 84.dp,
  contentScale: ContentScale = ContentScale.Crop,
) {
  // 按相对路径和目标尺寸在 IO 线程异步加载。
  val context = LocalContext.current
  // The load restarts whenever relPath or size changes. The value stays null until it finishes, or
  // for good if loadAppImageBitmap returns null, and null shows the placeholder.
  val bitmap by produceState<Bitmap?>(null, relPath, size) {
    value = withContext(Dispatchers.IO) { loadAppImageBitmap(context, relPath, size.value) }
  }
  bitmap?.let {
    Image(
      bitmap = it.asImageBitmap(),
      contentDescription = null,
      modifier = modifier,
      contentScale = contentScale,
    )
  } ?: Box(
    modifier = modifier.background(Brand.chipIdle),
    contentAlignment = Alignment.Center,
  ) {
    VibeIcon(
      VibeGlyph.Image,
      null,
      Modifier.size(18.dp),
      Brand.leaf.copy(alpha = 0.5f),
    )
  }
}
