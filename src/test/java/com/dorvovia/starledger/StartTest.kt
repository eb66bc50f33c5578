/*
 * The app's start as a user sees it: MainActivity under Robolectric goes through the splash to the
 * device-authorization gate, which refuses here (no authorization server answers), shows the device
 * code and retry, and a screenshot of the screen is written to target/screenshots/start.png.
 */
package com.dorvovia.starledger

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.graphics.asAndroidBitmap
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
        rule.onNodeWithText("复制设备码").assertExists()
        assertFalse(DeviceAuth.cached(rule.activity).allowed)
        val out = File(System.getProperty("screenshot", "target/screenshots/start.png"))
        out.parentFile?.mkdirs()
        out.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
