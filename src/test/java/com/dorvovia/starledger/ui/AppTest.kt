/*
 * The app behind the gate, as MainActivity hands it the store: StarLedgerApp's tabs, a record's
 * detail, its forms, saving, the theme page and the system back path.
 */
package com.dorvovia.starledger.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.dorvovia.starledger.data.BackupManager
import com.dorvovia.starledger.data.LedgerStore
import com.dorvovia.starledger.data.MerchInput
import com.dorvovia.starledger.data.ShowInput
import com.dorvovia.starledger.data.Star
import com.dorvovia.starledger.data.Stats
import com.dorvovia.starledger.ui.theme.Brand
import com.dorvovia.starledger.ui.theme.StarLedgerTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * Drives StarLedgerApp through its visible text in a bare ComponentActivity on a 400 by 1600 dp
 * screen. launch() empties the shared LedgerStore, stocks it and sets the app as content with
 * Stats and BackupManager over that store, so a test can check both the screen and the stored
 * records after each step. The helpers find nodes by text: tap takes the first match and tab takes
 * the last, for labels that show up more than once.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class AppTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun tap(text: String) = rule.onAllNodesWithText(text).onFirst().performClick()
    private fun tab(text: String) = rule.onAllNodesWithText(text).onLast().performClick()
    private fun shows(text: String) = rule.onAllNodesWithText(text).onFirst().assertExists()
    /**
     * Polls for up to 10 s for text that appears later, such as the result of an export or an
     * import.
     */
    private fun awaits(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** StarLedgerApp as MainActivity hands it the store, on an emptied ledger that [fill] stocks. */
    private fun launch(fill: LedgerStore.() -> Unit): Pair<ComponentActivity, LedgerStore> {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // clearBusiness runs before fill, so only what the test adds is on screen.
        val store = LedgerStore.get(activity).apply { clearBusiness(); fill() }
        activity.setContent { StarLedgerTheme { StarLedgerApp(store, Stats(store), BackupManager(activity, store)) } }
        return activity to store
    }

    @Test fun tabsDetailFormsThemeAndBack() {
        val (activity, store) = launch {
            upsertStar(Star(starId = "a", name = "Ann"))
            saveMerch(MerchInput(starId = "a", starName = "Ann", name = "Cup", price = 8.0))
            saveShow(ShowInput(starId = "a", starName = "Ann", title = "Tour", ticketCost = 300.0))
        }
        // Back goes through the activity's OnBackPressedDispatcher on the idle UI thread, as a
        // system back press would.
        val back = { rule.runOnIdle { activity.onBackPressedDispatcher.onBackPressed() } }

        tab("周边")
        shows("全部周边")
        // The card's menu trigger sits at the cover's top-right, right of the centred cover title.
        val centreX = { t: String, d: Boolean -> rule.onAllNodes(if (d) hasContentDescription(t) else hasText(t)).onFirst().fetchSemanticsNode().boundsInRoot.center.x }
        assertTrue(centreX("更多操作", true) > centreX("Cup", false))
        // The first editable node on the merch tab takes the search text. With one match, the
        // header reports 1 record and its ¥8.00 total.
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Cup")
        shows("筛选结果 · 1 条 · ¥8.00")
        // Clearing the search restores the full list for the taps that follow.
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextClearance()
        tap("Cup")
        shows("编辑")
        back()
        shows("全部周边")
        tap("+ 记一件")
        shows("周边名称")
        back()
        tap("Cup")
        tap("编辑")
        // Saving an unchanged record keeps the single merch and its name, with no second copy.
        tap("保存修改")
        shows("周边已保存")
        assertEquals("Cup", store.merch.value.single().name)

        tab("演出")
        tap("+ 记一场")
        shows("演出名称")
        back()
        tap("Tour")
        tap("编辑")
        tap("保存修改")
        shows("演出已保存")
        // With no expenses, the show's amount stays at its 300 ticket cost.
        assertEquals(300.0, store.shows.value.single().amount, 0.0)

        tab("我的")
        tap("主题配色")
        tap("萤绿")
        // Choosing the 萤绿 swatch sets the global Brand.current to the theme whose id is neon.
        assertEquals("neon", Brand.current.id)
        // Back leaves the theme page for the profile, where its 主题配色 entry shows again.
        back()
        shows("主题配色")
    }

    @Test fun formPickersChooseStarCategoryAndStatus() {
        val store = launch {
            upsertStar(Star(starId = "a", name = "Ann"))
            upsertStar(Star(starId = "b", name = "Bob"))
        }.second
        // The read-only picker fields, in form order.
        val picker = { i: Int ->
            rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText) and !hasSetTextAction())[i].performClick()
        }

        tab("周边")
        tap("记一件周边")
        // Each picked label is stored as a code: Bob as b, 小卡 / 海报 as photocard and 在路上 as
        // ordered, as the assert after saving shows.
        picker(0)
        tap("Bob")
        picker(1)
        tap("小卡 / 海报")
        picker(2)
        tap("在路上")
        rule.onNodeWithText("专辑 / 卡砖 / 手办").performTextInput("Pin")
        // The field showing the 0.00 placeholder takes the price.
        rule.onNodeWithText("0.00").performTextInput("5")
        tap("确认记账")
        shows("周边已保存")
        val pin = store.merch.value.single()
        assertEquals(listOf("b", "photocard", "ordered"), listOf(pin.starId, pin.category, pin.status))

        tab("演出")
        tap("记一场演出")
        picker(0)
        tap("Ann")
        rule.onNodeWithText("巡演 / 音乐节 / 话剧").performTextInput("Gig")
        rule.onNodeWithText("0.00").performTextInput("120")
        tap("确认记账")
        shows("演出已保存")
        assertEquals("a", store.shows.value.single().starId)
        tab("首页")
        // The home page sums both records: 5 + 120 = 125.
        shows("¥125.00")
        shows("演出 1 场")
    }

    @Test fun profileExportsAndRestoresBackup() {
        val (activity, store) = launch { upsertStar(Star(starId = "a", name = "Ann")) }
        val zip = File(activity.cacheDir, "backup.zip")
        // Returns RESULT_OK with the cache file's URI to the latest activity started for result,
        // so export writes and restore reads the same backup.zip.
        val pick = {
            rule.runOnIdle {
                val shadow = shadowOf(activity)
                shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(zip)))
            }
        }

        tab("我的")
        tap("导出备份")
        pick()
        awaits("已导出备份")
        // The store is emptied behind the screen, so the restored star can only come from the
        // file.
        store.clearBusiness()
        tap("从备份恢复")
        pick()
        // Restoring first asks how to apply the backup, and 替换全部 chooses replacing everything.
        awaits("替换全部")
        tap("替换全部")
        // The summary counts what the backup held: one star, no merch and no shows.
        awaits("恢复 1 位明星 / 0 条周边 / 0 场演出")
        assertEquals("Ann", store.stars.value.single().name)
    }
}
