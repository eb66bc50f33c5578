/*
 * Plays a timed splash animation and then calls onFinished. One Animatable counts milliseconds
 * linearly from 0 to the total, and every layer's alpha, offset and size is worked out from that
 * single clock through seg windows. The month snapshot picks either the full timeline or the short
 * one that shows only the wash, brand block and white exit. The Box children are layered in
 * declaration order, so the wash covers the bill and ticket, the brand block sits above the wash,
 * and the white exit covers everything. onFinished can be reached from the end of the animation,
 * from a tap or from reduced motion.
 */
package com.dorvovia.starledger.ui

import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvovia.starledger.data.Format
import com.dorvovia.starledger.data.Stats
import com.dorvovia.starledger.ui.theme.Brand
import kotlin.math.cos
import kotlin.math.sin
import kotlin.ranges.ClosedFloatingPointRange

/**
 * 情绪开屏：方格底纹 → 账单成形（金额滚动、分类条驶入）→ 票面描边 / 填充 / 星 → 深绿洗屏 → 品牌区浮现 → 白场退出。
 *
 * 两条时间线按「本月有无流水」选：
 * - 有流水（4.2s）：完整播放上述各段。
 * - 无流水（2.2s）：只播洗屏、品牌区与白场。
 *
 * 系统「关闭动画」（动画时长缩放为 0）时直接结束；点击任意处也会结束。
 */
@Composable
fun SplashScreen(
    stats: Stats,
    onFinished: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // 首次组合时取一次快照（只读）。
    val ctx = LocalContext.current
    // remember has no keys, so both snapshots are taken once, and later changes to stats do not
    // reach this screen.
    val overview = remember { stats.overview() }
    val breakdown = remember { stats.monthBreakdown() }
    // A month with zero or negative spending, or with no breakdown rows, uses the short timeline.
    val empty = overview.monthAmount <= 0.0 || breakdown.isEmpty()
    /** 开屏隐私：开 → 金额以圆点占位。*/
    val privacyMask = SettingsController.splashPrivacy

    // 系统「关闭动画」（动画时长缩放为 0）→ 跳过开屏。
    val reduceMotion = remember {
        try {
            // The 1f default applies when the setting is absent, and only an exact 0 scale counts
            // as animations being off.
            Settings.Global.getFloat(ctx.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
        } catch (e: Exception) {
            // If the setting cannot be read, animations are treated as enabled and the splash
            // plays.
            false
        }
    }
    // The timeline effect below still launches in this case, so onFinished may be invoked from
    // both effects.
    LaunchedEffect(reduceMotion) { if (reduceMotion) onFinished() }

    val totalMs = if (empty) 2200f else 4200f
    // ms holds milliseconds rather than a fraction, so every window below is written in absolute
    // ms on the chosen timeline.
    val ms = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        ms.animateTo(totalMs, tween(totalMs.toInt(), easing = LinearEasing))
        // This runs only after animateTo completes; if the composable leaves composition, the
        // coroutine is cancelled and this line is skipped.
        onFinished()
    }
    // Reading ms.value during composition makes the whole splash recompose on each animation
    // frame.
    val t = ms.value

    // 阶段窗口（两条时间线各一份）
    val wash = if (empty) 350f..1050f else 2500f..3200f
    // The exit window ends exactly at totalMs, so the screen is fully white when onFinished fires.
    val exit = if (empty) 1500f..2000f else 3700f..4200f
    // There are five windows, indexed in order for the logo, Chinese title, English title, tagline
    // and closing line; each one starts a little after the previous one so the lines appear in a
    // cascade.
    val brandWins = if (empty) {
        listOf(500f..1100f, 620f..1220f, 760f..1360f, 900f..1500f, 1040f..1540f)
    } else {
        listOf(2750f..3350f, 2880f..3480f, 3020f..3720f, 3160f..3760f, 3300f..3800f)
    }

    // ── 进度量 ──
    val grid = if (empty) 0f else seg(t, 0f, 500f)
    // Example: at t=650, seg gives (650-400)/500 = 0.5, which easeOut then reshapes; this value
    // scales the divider width up to 72%.
    val rule = if (empty) 0f else easeOut(seg(t, 400f, 900f))
    // show stays at 1 until 2150 and reaches 0 by 2650, so the bill content fades while the ticket
    // fill is under way.
    val show = if (empty) 0f else 1f - seg(t, 2150f, 2650f)
    val stroke = if (empty) 0f else easeOut(seg(t, 1500f, 2400f))
    val fill = if (empty) 0f else easeOut(seg(t, 2200f, 2900f))
    val star = if (empty) 0f else seg(t, 2350f, 3150f)
    // washT is computed for both timelines; the other progress values stay at 0 when the month is
    // empty.
    val washT = easeOut(seg(t, wash.start, wash.endInclusive))
    val exitT = seg(t, exit.start, exit.endInclusive)

    Box(
        modifier
            .fillMaxSize()
            .background(
                Brush.linearGradient(
                    listOf(Brand.paper, lerp(Brand.paper, Brand.lime, 0.08f), lerp(Brand.paper, Brand.lime, 0.20f)),
                    start = Offset(0f, 0f),
                    end = Offset(0f, Float.POSITIVE_INFINITY)
                )
            )
            .clickable { onFinished() }
    ) {
        // ── 方格底纹 + 青柠色光晕 ──
        if (!empty) Canvas(Modifier.fillMaxSize().alpha(grid * 0.9f)) {
            // The spacing is in raw pixels, not dp, so the grid looks denser on high-density
            // screens.
            val step = 40f
            var x = 0f
            // Using <= also draws a line on the far edge whenever the width is a multiple of 40.
            while (x <= size.width) { drawLine(Brand.nightBlue.copy(alpha = 0.06f), Offset(x, 0f), Offset(x, size.height), 1f); x += step }
            var y = 0f
            while (y <= size.height) { drawLine(Brand.nightBlue.copy(alpha = 0.06f), Offset(0f, y), Offset(size.width, y), 1f); y += step }
            drawCircle(
                Brush.radialGradient(listOf(Brand.lime.copy(alpha = 0.20f), Color.Transparent), Offset(size.width / 2, size.height * 0.28f), size.width * 0.7f),
                radius = size.width * 0.7f, center = Offset(size.width / 2, size.height * 0.28f)
            )
        }

        // ── 账票 ──
        if (!empty) TicketArt(Modifier.align(Alignment.TopCenter).padding(top = 96.dp).size(212.dp, 265.dp), stroke, fill, star, t)

        // ── 账单成形内容 ──
        if (!empty) Column(
            Modifier.fillMaxWidth().alpha(show).padding(top = 112.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // This text uses the same 0–500 ms fade as the grid.
            Text("LOCAL LEDGER · NO CLOUD", Modifier.alpha(seg(t, 0f, 500f)), Brand.nightBlue.copy(alpha = 0.55f), fontSize = 9.sp, letterSpacing = 3.sp)
            Spacer(Modifier.height(56.dp))
            Text("${overview.monthLabel} · 陪伴总花销", Modifier.alpha(seg(t, 0f, 500f)), Brand.ink2, fontSize = 11.sp, letterSpacing = 1.6.sp)
            Spacer(Modifier.height(8.dp))
            // 金额滚动：前 4 帧按比例取整显示，之后淡入最终值（小数部分青柠色）
            Box(Modifier.height(62.dp).fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
                val total = overview.monthAmount
                // fi selects the counting frame: at t=600 it is 1, so a total of 1000 shows as
                // 420. From 1100 ms on, the final value is shown instead.
                val fi = when { t < 500f -> 0; t < 700f -> 1; t < 900f -> 2; t < 1100f -> 3; else -> 4 }
                // The final text fades in over 1100–1300, so at exactly 1100 the amount starts
                // from transparent.
                if (fi < 4) {
                    val frames = listOf(0.18, 0.42, 0.68, 0.88)
                    Text(
                        if (privacyMask) "¥••••" else Format.formatAmount(total * frames[fi], decimals = 0),
                        color = Brand.nightBlue, fontSize = 44.sp, fontWeight = FontWeight.Bold, letterSpacing = (-1.8).sp,
                    )
                } else Text(
                    buildAnnotatedString {
                        if (privacyMask) append("¥••••")
                        else {
                            val s = Format.formatAmount(total)
                            // Only the part after the first dot is colored lime; if the formatted
                            // string has no dot, it is appended whole with no lime part.
                            val dot = s.split(".")
                            append(dot[0])
                            if (dot.size > 1) withStyle(SpanStyle(color = Brand.lime)) { append("." + dot[1]) }
                        }
                    },
                    Modifier.alpha(seg(t, 1100f, 1300f)),
                    color = Brand.nightBlue, fontSize = 44.sp, fontWeight = FontWeight.Bold, letterSpacing = (-1.8).sp,
                )
            }
            // 更细青柠分隔线 + 分类条驶入
            Box(Modifier.fillMaxWidth(0.72f * rule).height(1.dp).background(Brand.lime))
            Spacer(Modifier.height(22.dp))
            // Each row starts 140 ms after the one before it; for example, row 2 animates from
            // 1130 to 1580 ms.
            breakdown.forEachIndexed { i, s ->
                val rowT = easeOut(seg(t, 850f + i * 140f, 1300f + i * 140f))
                // Each row slides in from 26dp to the right while fading in, and both reach their
                // final state together.
                Row(Modifier.fillMaxWidth(0.76f).alpha(rowT).offset(x = ((1f - rowT) * 26f).dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(s.label, Modifier.width(38.dp), Brand.ink, fontSize = 11.sp)
                    Box(Modifier.weight(1f).height(4.dp).background(Brand.nightBlue.copy(alpha = 0.12f))) {
                        // ratio is used directly as the fraction of the track that is filled.
                        Box(Modifier.fillMaxWidth(s.ratio).height(4.dp).background(Brand.lime))
                    }
                    Spacer(Modifier.width(10.dp))
                    Text(
                        if (privacyMask) "••••" else Format.formatAmount(s.amount, decimals = 0),
                        Modifier.width(66.dp),
                        Brand.nightBlue, fontSize = 12.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.End
                    )
                }
                Spacer(Modifier.height(10.dp))
            }
        }

        // ── 深绿洗屏 ──
        if (washT > 0f) Box(Modifier.fillMaxSize().alpha(washT).background(Brand.leafMid))

        // ── 品牌区浮现 ──
        Column(Modifier.fillMaxWidth().align(Alignment.Center).offset(y = (-6).dp).padding(horizontal = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // The logo has no text, so it fades in without the upward drift that BrandLine adds.
            BrandLogo(Modifier.size(46.dp).alpha(easeOut(seg(t, brandWins[0].start, brandWins[0].endInclusive))))
            Spacer(Modifier.height(14.dp))
            BrandLine("星心账本", 34.sp, brandWins[1], t, FontWeight.Bold, Color.White)
            Spacer(Modifier.height(8.dp))
            BrandLine("STARHEART LEDGER", 10.sp, brandWins[2], t, FontWeight.Bold, Color.White.copy(alpha = 0.76f))
            Spacer(Modifier.height(20.dp))
            BrandLine("把追星的每一笔，存成一张票根。", 14.sp, brandWins[3], t, FontWeight.Normal, Color.White)
            Spacer(Modifier.height(16.dp))
            BrandLine("每一场喜欢，都值得被记住", 10.sp, brandWins[4], t, FontWeight.Normal, Color.White.copy(alpha = 0.72f))
        }

        // ── 出场白场 ──
        if (exitT > 0f) Box(Modifier.fillMaxSize().alpha(exitT).background(Color.White))
    }
}

/** 区段进度（钳位到 0..1）。 */
private fun seg(ms: Float, a: Float, b: Float): Float = ((ms - a) / (b - a)).coerceIn(0f, 1f)

/**
 * FastOutSlowInEasing maps 0 to 0 and 1 to 1, so clamped seg results stay within 0..1.
 */
private fun easeOut(x: Float): Float = FastOutSlowInEasing.transform(x)

/** 品牌行（上浮淡入；仅 fontSize 10 的行带 2.4sp 字距）。 */
@Composable
private fun BrandLine(text: String, size: TextUnit, win: ClosedFloatingPointRange<Float>, t: Float, weight: FontWeight, color: Color) {
    val p = easeOut(seg(t, win.start, win.endInclusive))
    // The equality check means only lines given exactly 10.sp get letter spacing; here those are
    // the English title and the closing line. Text rises 16dp while it fades in.
    Text(
        text, Modifier.alpha(p).offset(y = ((1f - p) * 16f).dp),
        color = color, fontSize = size, fontWeight = weight,
        letterSpacing = if (size == 10.sp) 2.4.sp else 0.sp, textAlign = TextAlign.Center
    )
}

/** 品牌图标：圆角白底、两条虚线齿孔、中间一颗星。 */
@Composable
private fun BrandLogo(modifier: Modifier = Modifier) {
    Canvas(modifier) {
        // r is the corner radius; each arcTo below turns one corner through 90 degrees, starting
        // at the top-right.
        val w = size.width; val h = size.height; val r = 7.dp.toPx()
        val body = Path().apply {
            moveTo(r, 0f); lineTo(w - r, 0f); arcTo(Rect(w - 2 * r, 0f, w, 2 * r), 270f, 90f, false)
            lineTo(w, h - r); arcTo(Rect(w - 2 * r, h - 2 * r, w, h), 0f, 90f, false)
            lineTo(r, h); arcTo(Rect(0f, h - 2 * r, 2 * r, h), 90f, 90f, false)
            lineTo(0f, r); arcTo(Rect(0f, 0f, 2 * r, 2 * r), 180f, 90f, false); close()
        }
        drawPath(body, Color.White)
        val perf = PathEffect.dashPathEffect(floatArrayOf(3.dp.toPx(), 4.dp.toPx()), 0f)
        // The dashed perforation lines sit at 36% and 64% of the width and run from 14% to 86% of
        // the height.
        drawLine(Brand.leafMid, Offset(w / 2 * 0.72f, h * 0.14f), Offset(w / 2 * 0.72f, h * 0.86f), 1.2f.dp.toPx(), pathEffect = perf, alpha = 0.7f)
        drawLine(Brand.leafMid, Offset(w / 2 * 1.28f, h * 0.14f), Offset(w / 2 * 1.28f, h * 0.86f), 1.2f.dp.toPx(), pathEffect = perf, alpha = 0.7f)
        // A rotation of 0 keeps one star point facing straight up.
        drawPath(starPath(Offset(w / 2, h * 0.46f), h * 0.15f, 0f), Brand.leafMid)
    }
}

private fun ticketPath(w: Float, h: Float): Path {
    // notch is the radius of the semicircular bites cut into both sides at mid-height, set to 6%
    // of the ticket height.
    val notch = h * 0.06f
    return Path().apply {
        moveTo(0f, 0f); lineTo(w, 0f)
        lineTo(w, h / 2 - notch)
        // The arc starts at the top of a circle centered on the right edge; a -180 sweep goes
        // through its leftmost point, so the bite curves into the ticket.
        arcTo(Rect(w - notch, h / 2 - notch, w + notch, h / 2 + notch), 270f, -180f, false)
        lineTo(w, h); lineTo(0f, h)
        lineTo(0f, h / 2 + notch)
        // This mirrors the right notch: it runs from the bottom of a circle centered on the left
        // edge, through its rightmost point, up to the top.
        arcTo(Rect(-notch, h / 2 - notch, notch, h / 2 + notch), 90f, -180f, false)
        close()
    }
}

/** 账票绘制：描边 → 填充 → 揉成星。 */
@Composable
private fun TicketArt(modifier: Modifier, stroke: Float, fill: Float, star: Float, ms: Float) {
    Box(modifier) {
        Canvas(Modifier.fillMaxSize()) {
            val w = size.width; val h = size.height
            val path = ticketPath(w, h)
            // len is the measured length of the outline, notches included. With dash = gap = len
            // and phase (1-stroke)*len, stroke 0 puts the entire path in the gap, 0.5 shows half,
            // and 1 shows all of it.
            val len = PathMeasure().apply { setPath(path, false) }.length
            if (stroke > 0f) {
                drawPath(path, Brand.lime, alpha = stroke, style = Stroke(2.dp.toPx(), cap = StrokeCap.Round, pathEffect = PathEffect.dashPathEffect(floatArrayOf(len, len), (1f - stroke) * len)))
                drawLine(Brand.lime, Offset(w * 0.08f, h / 2), Offset(w * 0.92f, h / 2), 1.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 6.dp.toPx()), 0f), alpha = stroke * 0.55f)
            }
            if (fill > 0f) {
                drawPath(path, Brand.leafMid, alpha = fill)
                // 星从 -110° 转正并放大；2450–3450ms 间外扩一圈光环
                val rot = -110f + 110f * star
                // The star grows from 15% to full size and turns from -110 degrees to upright as
                // star goes from 0 to 1.
                val scale = 0.15f + easeOut(star) * 0.85f
                // 0.017453292 converts degrees to radians.
                val starShape = starPath(Offset(w / 2, h * 0.34f), h * 0.12f * scale, rot * 0.017453292f)
                val ringT = (ms - 2450f) / 1000f
                // Over 2450–3450 ms, the halo radius grows from 0.16h to 1.08h while its alpha
                // falls from 0.34 to 0.
                val haloAlpha = if (ms in 2450f..3450f) (1f - ringT) * 0.34f else 0f
                if (haloAlpha > 0f) {
                    drawCircle(Brand.lime, radius = h * 0.40f * (0.4f + ringT * 2.3f), center = Offset(w / 2, h * 0.34f), alpha = haloAlpha)
                }
                drawPath(starShape, Color.White, alpha = star)
            }
            // The sparks are driven by the raw clock rather than by fill, and p goes from 0 to 1
            // across 900 ms.
            if (ms >= 2450f && ms < 3350f) {
                // 8 个光点自星心向外散开并淡出
                val p = (ms - 2450f) / 900f
                for (i in 0 until 8) {
                    // The eight angles are spaced 45 degrees apart.
                    val a = i * kotlin.math.PI.toFloat() / 4
                    // i % 3 gives final distances of 62, 75 or 88 px, so the ring of sparks is
                    // uneven.
                    val d = (62f + i % 3 * 13f) * easeOut(p)
                    val c = Offset(w / 2 + cos(a) * d, h * 0.29f + sin(a) * d)
                    drawCircle(Brand.lime, radius = 3.dp.toPx(), center = c, alpha = (1f - p) * 0.9f)
                }
            }
        }
        // The caption appears with the same alpha as the ticket fill.
        if (fill > 0f) Text(
            "把喜欢，存成票根", Modifier.align(Alignment.Center).offset(y = 34.dp).alpha(fill),
            color = Color.White.copy(alpha = 0.82f), fontSize = 10.sp, letterSpacing = 1.4.sp, textAlign = TextAlign.Center
        )
    }
}

/** 五角星闭合路径（外半径 r，内半径 0.44r）。 */
private fun starPath(c: Offset, r: Float, rot: Float): Path {
    // The ten vertices are 36 degrees apart, alternating between outer and inner radius, and begin
    // at the top (-90 degrees) offset by rot radians.
    val pts = (0 until 10).map { i ->
        val ang = rot - kotlin.math.PI.toFloat() / 2 + i * kotlin.math.PI.toFloat() / 5
        val rr = if (i % 2 == 0) r else r * 0.44f
        Offset(c.x + cos(ang) * rr, c.y + sin(ang) * rr)
    }
    return Path().apply { moveTo(pts[0].x, pts[0].y); pts.drop(1).forEach { lineTo(it.x, it.y) }; close() }
}
