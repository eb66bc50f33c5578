/*
 * Draws the full-screen device authorization gate from a DeviceAuth.AuthState and hands every
 * re-check back to the caller through onRetry. The state's tampered flag picks one of two layouts:
 * a device code panel with a copy button, or a reinstall notice with a download button. The
 * checking flag locks the copy and retry buttons and relabels the retry button, and a non-blank
 * message adds a notice box to either layout. The screen keeps no state of its own, so it changes
 * only when the caller passes a new AuthState.
 */
package com.dorvovia.starledger.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvovia.starledger.data.DeviceAuth
import com.dorvovia.starledger.ui.theme.Brand

/**
 * 授权闸门页：未授权或安装包校验失败时全屏展示，显示设备码、复制按钮、
 * 重新检查按钮，以及校验失败时的“去官网下载”按钮。
 *
 * 状态通过 [state] 传入，重新检查交给 [onRetry]。
 */
@Composable
fun AuthGateScreen(
    state: DeviceAuth.AuthState,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The context is used only by the download button to launch a view intent, and the clipboard
    // only by the copy button.
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Formatted once per composition and used both for the visible code and for the copied text,
    // so the clipboard gets exactly what the user sees rather than the raw state.code.
    val displayCode = DeviceAuth.prettyCode(state.code)

    // The background comes before verticalScroll, so it fills the whole viewport. The padding
    // comes after it, so the padding scrolls along with the content when a small screen or large
    // font makes the page taller than the display.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Brand.paper)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(12.dp))
        Box(
            modifier = Modifier
                .size(46.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Brand.solid),
            contentAlignment = Alignment.Center,
        ) {
            Text("✦", color = Brand.onSolid, fontSize = 22.sp)
        }
        Spacer(Modifier.height(12.dp))
        Text(
            text = "STARHEART LEDGER",
            color = Brand.grayText,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 2.4.sp,
        )
        Spacer(Modifier.height(28.dp))

        // clip comes before background so the card fill takes the rounded corners, and the border
        // reuses the same 20dp shape so its outline matches.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(Brand.card)
                .border(1.dp, Brand.lineSoft, RoundedCornerShape(20.dp))
                .padding(horizontal = 20.dp, vertical = 24.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // When the tampered flag is set, the signature failure wording replaces the
                // unauthorized wording entirely; the two states never mix in the title or body.
                Text(
                    text = if (state.tampered) "安装包校验失败" else "这台设备还没有授权",
                    color = Brand.ink,
                    fontSize = 21.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(10.dp))
                Text(
                    text = if (state.tampered) {
                        "当前安装包的签名与官方版本不一致。请删除后从官网重新下载安装，不要使用来路不明的修改版。"
                    } else {
                        "星心账本仅限授权设备使用。把下面的设备码发给管理员，加入白名单后点「重新检查」即可进入。"
                    },
                    color = Brand.ink2,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 22.sp,
                )

                // The code panel and its hint appear only in the unauthorized layout; a tampered
                // install never shows the device code.
                if (!state.tampered) {
                    Spacer(Modifier.height(22.dp))
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(Brand.paperDeep)
                            .border(1.dp, Brand.lineSoft, RoundedCornerShape(14.dp))
                            .padding(horizontal = 10.dp, vertical = 16.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = displayCode,
                            color = Brand.nightBlue,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.4.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = "每台设备的码不同，复制完整内容发送即可",
                        color = Brand.grayText,
                        fontSize = 11.sp,
                    )
                }

                // This notice is independent of tampered, so it can appear in either layout. Blank
                // or whitespace-only messages are hidden, which lets the caller clear the box by
                // passing an empty message.
                if (state.message.isNotBlank()) {
                    Spacer(Modifier.height(16.dp))
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(Brand.warnAmber.copy(alpha = 0.16f))
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Text(text = state.message, color = Brand.ink2, fontSize = 12.5.sp)
                    }
                }

                // This gap is always present, so the first button sits the same distance below the
                // content in both layouts.
                Spacer(Modifier.height(22.dp))

                // The copy button is disabled while a check runs, just like retry. Its trailing
                // 10dp spacer lives inside this branch, so in the tampered layout the retry button
                // follows the fixed gap directly.
                if (!state.tampered) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(Brand.solid)
                            .clickable(enabled = !state.checking) {
                                clipboard.setText(AnnotatedString(displayCode))
                            }
                            .padding(vertical = 14.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("复制设备码", color = Brand.onSolid, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    }
                    Spacer(Modifier.height(10.dp))
                }

                // The retry button appears in both layouts. While checking is true, clicks are
                // ignored and the label changes, so repeated taps cannot call onRetry again until
                // the caller sets checking back to false.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(Brand.card)
                        .border(1.dp, Brand.lineSoft, RoundedCornerShape(14.dp))
                        .clickable(enabled = !state.checking, onClick = onRetry)
                        .padding(vertical = 14.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = if (state.checking) "正在检查..." else "重新检查",
                        color = Brand.nightBlue,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }

                // The download button only appears for a tampered install and is not locked by the
                // checking flag.
                if (state.tampered) {
                    Spacer(Modifier.height(10.dp))
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(Brand.card)
                            .border(1.dp, Brand.lineSoft, RoundedCornerShape(14.dp))
                            .clickable {
                                // This fires a plain ACTION_VIEW intent from the composition's
                                // context, so the system chooses which app opens the address.
                                context.startActivity(
                                    Intent(Intent.ACTION_VIEW, Uri.parse("https://download.example/")),
                                )
                            }
                            .padding(vertical = 14.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("去官网下载", color = Brand.nightBlue, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }

        // The footer sits outside the card and shows in every state.
        Spacer(Modifier.height(20.dp))
        Text(
            text = "授权只校验设备码，不上传账本内容；账本和图片仍只存在本机。",
            color = Brand.grayText,
            fontSize = 11.5.sp,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp,
        )
    }
}
