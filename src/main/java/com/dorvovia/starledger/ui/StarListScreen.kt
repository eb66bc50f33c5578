/*
 * Shows the star list: collects the store's stars, merch and shows, derives per-star totals from
 * the stats overview, and renders a summary header followed by either an empty state or one card
 * per star. Screen-level state drives four dialogs: add, edit, delete confirmation and a notice.
 * Opening the add dialog first creates a draft id, so images picked there are stored under the id
 * the new star will use. Saving an add or an edit is refused with a notice when nameTaken finds a
 * clash, and deleting is only offered once no show or merch record still points at the star.
 */
package com.dorvovia.starledger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dorvovia.starledger.data.Format
import com.dorvovia.starledger.data.ImageStore
import com.dorvovia.starledger.data.LedgerStore
import com.dorvovia.starledger.data.Merch
import com.dorvovia.starledger.data.Show
import com.dorvovia.starledger.data.Star
import com.dorvovia.starledger.data.StarShare
import com.dorvovia.starledger.data.Stats
import com.dorvovia.starledger.ui.theme.Brand

@Composable
fun StarListScreen(store: LedgerStore, stats: Stats, modifier: Modifier = Modifier, onBack: () -> Unit) {
    val context = LocalContext.current
    val stars by store.stars.collectAsState()
    val merch by store.merch.collectAsState()
    val shows by store.shows.collectAsState()
    var showAdd by remember { mutableStateOf(false) }
    var addDraftId by remember { mutableStateOf<String?>(null) }
    var addAvatar by remember { mutableStateOf("") }
    var addImages by remember { mutableStateOf(emptyList<String>()) }
    var editTarget by remember { mutableStateOf<Star?>(null) }
    var deleteTarget by remember { mutableStateOf<Star?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    // Recomputed only when one of the three collected lists changes; stats.overview() takes no
    // arguments, so these keys are what make it refresh.
    val overview = remember(stars, merch, shows) { stats.overview() }
    val totalAmount = remember(overview) { Format.round2(overview.byStar.sumOf { it.totalAmount }) }
    // Counts shares whose followed flag is set, so it can be lower than the number of rows shown.
    val followedCount = remember(overview) { overview.byStar.count { it.followed } }
    // Counts raw records, including ones whose star is no longer in the star list.
    val recordCount = remember(shows, merch) { shows.size + merch.size }
    // "—" stands for an empty list and StarSummary turns it into "无"; on a tie maxByOrNull keeps
    // the first share with the top amount.
    val topName = remember(overview) { overview.byStar.maxByOrNull { it.totalAmount }?.name ?: "—" }
    // Remembered once, since it only writes state; each call makes a fresh draft id and clears the
    // previous avatar and images, so one add never inherits picks from an earlier one.
    val startAdd = remember {
        {
            addDraftId = Format.uid("st")
            addAvatar = ""
            addImages = emptyList()
            showAdd = true
        }
    }
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        LazyColumn(
            contentPadding = PaddingValues(start = 14.dp, end = 14.dp, bottom = 104.dp),
        ) {
            item {
                StarSummary(totalAmount, followedCount, recordCount, topName, onBack, startAdd)
            }
            if (overview.byStar.isEmpty()) {
                item { EmptyStars(startAdd) }
            } else {
                item {
                    Spacer(Modifier.height(13.dp))
                    SectionLabel("✦ 我的明星")
                    Spacer(Modifier.height(10.dp))
                }
                // Rows are keyed by starId, and LazyColumn throws on duplicate keys, so each share
                // in byStar must have a distinct starId.
                items(overview.byStar.size, key = { overview.byStar[it].starId }) { i ->
                    StarRow(overview.byStar[i], stars, merch, shows) { editTarget = it }
                }
                item { Spacer(Modifier.height(8.dp)) }
            }
        }
    }
    // The avatar and image callbacks copy the dialog's picks into addAvatar and addImages, which
    // are passed back in as its initial values.
    if (showAdd && addDraftId != null) {
        StarDialog("添加明星", "", "", ownerId = addDraftId!!, initialAvatar = addAvatar, initialImages = addImages, onDismiss = { showAdd = false },
            onConfirm = { name, note, avatar, images ->
                if (nameTaken(stars, shows, merch, name)) {
                    editTarget = null
                    showAdd = false
                    notice = "明星库里已经有「$name」了，不能重复添加。若要修改资料，请点列表里对应的卡片。"
                } else {
                    // The new star takes the draft id, so images already filed under that owner id
                    // while the dialog was open belong to it; the creation time comes from
                    // System.currentTimeMillis().
                    val finalId = addDraftId ?: Format.uid("st")
                    store.upsertStar(Star(finalId, name, avatar, "", emptyList(), note, 0.0, System.currentTimeMillis(), images))
                    showAdd = false
                }
            }, onAvatarChanged = { addAvatar = it }, onImagesChanged = { addImages = it })
    }
    editTarget?.let { target ->
        StarDialog("编辑明星", target.name, target.note, ownerId = target.starId, initialAvatar = target.avatar, initialImages = target.images, showUnfollow = true, onDismiss = { editTarget = null },
            onConfirm = { name, note, avatar, images ->
                if (nameTaken(stars, shows, merch, name, target.starId)) {
                    editTarget = null
                    notice = "明星库里已经有「$name」了，不能改成重名。请换一个名字。"
                } else {
                    // The kept list is the non-blank avatar plus the images, without duplicates,
                    // passed to ImageStore.pruneOwner under this star's id before the updated star
                    // is saved.
                    ImageStore.pruneOwner(context, target.starId, (listOfNotNull(avatar.takeIf { it.isNotBlank() }) + images).distinct())
                    store.upsertStar(target.copy(name = name, avatar = avatar, note = note, images = images))
                    editTarget = null
                }
            },
            onUnfollow = {
                editTarget = null
                val linked = shows.count { it.starId == target.starId } + merch.count { it.starId == target.starId }
                if (linked > 0) {
                    notice = "「${target.name}」还关联 $linked 笔账目，不能删除。历史记录会保留，明星卡片也会保留。"
                } else {
                    deleteTarget = target
                }
            })
    }
    // Only reached after the edit dialog's delete found no linked records; confirming removes the
    // star by id and closes.
    deleteTarget?.let { target ->
        AppDialog("删除明星", "确认删除「${target.name}」？", onDismiss = { deleteTarget = null },
            content = {},
            actions = {
                DialogActionText("取消", onClick = { deleteTarget = null })
                Spacer(Modifier.weight(1f))
                DialogActionPrimary("确认删除", color = Brand.dangerRed, onClick = { store.removeStar(target.starId); deleteTarget = null })
            })
    }
    // A single message dialog; clearing notice is the only way it closes.
    notice?.let { msg ->
        AppDialog("无法完成", null, onDismiss = { notice = null },
            content = {
                Text(msg, color = Brand.grayText, fontSize = 13.sp, lineHeight = 19.sp)
            },
            actions = {
                Spacer(Modifier.weight(1f))
                DialogActionPrimary("知道了", onClick = { notice = null })
            })
    }
}

@Composable
private fun StarSummary(totalAmount: Double, followed: Int, records: Int, topName: String, onBack: () -> Unit, startAdd: () -> Unit) {
    // Maps the "—" sentinel from the screen to "无"; any other name is shown unchanged.
    val topStarName = topName.takeIf { it != "—" } ?: "无"
    Text(
        text = "TOTAL SUPPORT · $followed 位明星 · $records 笔记录 · 最高：$topStarName",
        color = Brand.grayText, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
        overflow = TextOverflow.Ellipsis, modifier = Modifier.fillMaxWidth()
    )
    Spacer(Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        Text("›", color = Brand.leaf, fontSize = 25.sp, fontWeight = FontWeight.Normal,
            modifier = Modifier.clip(CircleShape).clickable(onClick = onBack))
        Column(modifier = Modifier.weight(1f)) {
            Text(Format.formatAmount(totalAmount), color = Brand.ink, fontSize = 27.sp, fontWeight = FontWeight.ExtraBold)
            Text("明星应援总支持", color = Brand.grayText, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold)
        }
        Text("+ 添加", modifier = Modifier.softUnderline().clickable(onClick = startAdd),
            color = Brand.leaf, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun EmptyStars(startAdd: () -> Unit) {
    Mascot(spark = false, modifier = Modifier.fillMaxWidth())
    Spacer(Modifier.height(8.dp))
    SoftCard(modifier = Modifier.fillMaxWidth(), padding = 14.dp, corner = 21.dp) {
        Text("还没有明星", fontWeight = FontWeight.Bold, color = Brand.ink)
        Spacer(Modifier.height(5.dp))
        Text("点「+ 添加」录入你的第一个明星。", color = Brand.grayText, fontSize = 12.5.sp)
    }
}

@Composable
private fun StarRow(share: StarShare, stars: List<Star>, merch: List<Merch>, shows: List<Show>, onEdit: (Star) -> Unit) {
    // The fallback circle's color is derived from the name and is recomputed only when the name
    // changes.
    val color = remember(share.name) { coverColor(share.name, coverColorsFor(Brand.leaf)) }
    // star is null when no entry in the star list has this share's id; the card's click then does
    // nothing and only the name's first character is shown.
    val star = stars.find { it.starId == share.starId }
    val context = LocalContext.current
    val starMerchCount = merch.count { it.starId == share.starId }
    val starShowCount = shows.count { it.starId == share.starId }
    val counts = "$starShowCount 演唱会 · $starMerchCount 专辑"
    SoftCard(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp).clickable { star?.let(onEdit) },
        padding = 12.dp,
        corner = 20.dp,
    ) { Row(verticalAlignment = Alignment.CenterVertically) {
        // 头像
        val avatarModel = star?.avatar?.takeIf { it.isNotBlank() }?.let { ImageStore.resolve(context, it) }
        // A model is built only for a non-blank avatar whose file ImageStore.resolve finds; otherwise
        // the colored circle shows share.name.take(1), which is empty for an empty name.
        if (avatarModel != null) {
            AsyncImage(model = avatarModel, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.size(50.dp).clip(CircleShape))
        } else {
            Box(modifier = Modifier.size(50.dp).clip(CircleShape).background(color), contentAlignment = Alignment.Center) {
                Text(share.name.take(1), color = Color.White, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, maxLines = 1)
            }
        }
        Spacer(Modifier.width(10.dp))
        // 名字 + 场次/数量
        Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Text(share.name, maxLines = 1, overflow = TextOverflow.Ellipsis, color = Brand.ink, fontWeight = FontWeight.Bold)
            Text(counts, maxLines = 1, overflow = TextOverflow.Ellipsis, color = Brand.grayText, style = TextStyle(fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold))
        }
        Spacer(Modifier.weight(1f))
        // 右侧：金额 + 配图
        Column(modifier = Modifier.widthIn(min = 66.dp), horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(Format.formatAmountShort(share.totalAmount), maxLines = 1, overflow = TextOverflow.Ellipsis,
                color = Brand.leaf, style = TextStyle(fontSize = 13.5.sp, fontWeight = FontWeight.ExtraBold))
            if (star != null && star.images.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Shows at most the first three non-blank tokens; a token that resolve turns
                    // into null is skipped, so fewer thumbnails can appear.
                    star.images.filter { it.isNotBlank() }.take(3).forEach { token ->
                        val imgModel = ImageStore.resolve(context, token)
                        if (imgModel != null) AsyncImage(model = imgModel, contentDescription = null, contentScale = ContentScale.Crop,
                            modifier = Modifier.size(30.dp).clip(RoundedCornerShape(9.dp)).background(Color(0xFFFFF0F7)))
                    }
                }
            }
        }
    } }
}

/**
 * Trims the input, treats a blank name as never taken, checks live stars other than exceptId, then
 * checks names stored on shows and merch whose non-blank starId is neither exceptId nor a live
 * star. A name kept on records of a removed star therefore still blocks reuse, as does a star
 * deleted outside this screen whose records remain.
 */
private fun nameTaken(stars: List<Star>, shows: List<Show>, merch: List<Merch>, raw: String, exceptId: String = ""): Boolean {
    val n = raw.trim()
    if (n.isBlank()) return false
    val liveMatch = stars.any { it.starId != exceptId && same(n, it.name) }
    if (liveMatch) return true
    val liveIds = stars.map { it.starId }.toSet()
    val ghostNames = (shows.map { it.starId to it.starName } + merch.map { it.starId to it.starName })
        .filter { (id, _) -> id.isNotBlank() && id != exceptId && id !in liveIds }
        .map { (_, name) -> name }
    return ghostNames.any { it.isNotBlank() && same(n, it) }
}

/**
 * Case-insensitive equality, or case-sensitive containment either way: "Ab" and "ab" match by
 * equality, "abc" and "ab" match because "abc" contains "ab", but "Abc" and "ab" do not match,
 * since neither contains the other and they are not equal.
 */
private fun same(n: String, x: String): Boolean =
    x.equals(n, true) || x.contains(n) || n.contains(x)

@Composable
private fun StarDialog(title: String, initialName: String, initialNote: String, ownerId: String, initialAvatar: String, initialImages: List<String>, showUnfollow: Boolean = false, onDismiss: () -> Unit, onConfirm: (String, String, String, List<String>) -> Unit, onAvatarChanged: ((String) -> Unit)? = null, onImagesChanged: ((List<String>) -> Unit)? = null, onUnfollow: (() -> Unit)? = null) {
    // Seeded once from the initial values; remember has no keys, so later changes to those
    // parameters do not reset what the user has typed while the dialog stays open.
    var name by remember { mutableStateOf(initialName) }
    var note by remember { mutableStateOf(initialNote) }
    var avatar by remember { mutableStateOf(initialAvatar) }
    var images by remember { mutableStateOf(initialImages) }
    AppDialog(title, null, onDismiss,
        content = {
            SoftTextField(value = name, onValueChange = { name = it }, placeholder = "明星名")
            SoftTextField(value = note, onValueChange = { note = it }, placeholder = "备注（本命、入坑时间等）", singleLine = false, minLines = 2)
            AvatarPickerSection(avatar = avatar, ownerId = ownerId, onChange = { avatar = it; onAvatarChanged?.invoke(it) })
            ImagePickerSection(images = images, ownerId = ownerId, onChange = {
                images = it
                onImagesChanged?.invoke(it)
            })
        },
        actions = {
            if (showUnfollow) DialogActionText("删除", color = Brand.dangerRed, onClick = { onUnfollow?.invoke() })
            Spacer(Modifier.weight(1f))
            DialogActionText("取消", onClick = onDismiss)
            DialogActionPrimary("保存", enabled = name.isNotBlank(), onClick = {
                onConfirm(
                    name.trim(),
                    note.trim(),
                    avatar.trim(),
                    images
                )
            })
        })
}
