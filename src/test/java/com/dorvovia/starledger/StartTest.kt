/*
 * The app's start as a user sees it: MainActivity under Robolectric goes through the splash to the
 * device-authorization gate, which refuses here: Robolectric's package carries no official signing
 * certificate, so the gate shows the signature failure with retry and download, and a screenshot of
 * the screen is written to target/screenshots/start.png.
 */
package com.dorvovia.starledger

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import com.dorvovia.starledger.data.DeviceAuth
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startShowsTheGateThatRefusesThisDevice() {
        rule.waitUntil(20_000) { rule.onAllNodesWithText("重新检查").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("安装包校验失败").assertExists()
        rule.onNodeWithText("去官网下载").assertExists()
        assertFalse(DeviceAuth.cached(rule.activity).allowed)
        val out = File(System.getProperty("screenshot", "target/screenshots/start.png"))
        out.parentFile?.mkdirs()
        val view = rule.activity.window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(shot)) }
        out.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
