/*
 * The ledger's jobs through LedgerStore, Stats and BackupManager as the app joins them: records are
 * normalized and kept, stats add them up, and a backup restores them or is refused.
 */
package com.dorvovia.starledger.data

import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LedgerTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val store = LedgerStore.get(context)
    private val stats = Stats(store)
    private val backup = BackupManager(context, store)

    @Before fun empty() = store.clearBusiness()

    @Test fun merchAndShowsAreNormalizedCountedAndDeleted() {
        store.upsertStar(Star(starId = "a", name = "Ann", group = "G"))
        // Same starId with a blank name: the existing name Ann stays, and the star is updated, not
        // duplicated.
        store.upsertStar(Star(starId = "a", name = " ", note = "fan"))
        assertEquals("Ann", store.stars.value.single().name)
        // A quantity of 0 is saved as 1, so amount is 12.5 × 1 = 12.5.
        val m = store.saveMerch(MerchInput(starId = "a", name = " cup ", price = 12.5, qty = 0.0, buyDate = "2026-03-04"))
        store.saveMerch(MerchInput(starId = "a", name = "old", price = 10.0, qty = 3.0, status = "sold"))
        assertEquals(1, m.qty)
        assertEquals(12.5, store.getMerch(m.id)!!.amount, 0.0)
        // The zero train expense is dropped, leaving one. The hotel expense fills hotelCost, and
        // amount is 500 + 200.5 = 700.5.
        val show = store.saveShow(ShowInput(starId = "a", title = "Tour", ticketCost = 500.0, expenses = listOf(
            ShowExpense(type = "hotel", amount = 200.5), ShowExpense(type = "train", amount = 0.0))))
        assertEquals(200.5, show.hotelCost, 0.0)
        assertEquals(700.5, show.amount, 0.0)
        assertEquals(1, show.expenses.size)
        // Sold merch counts in amount and pieces but not in ownedAmount: 12.5 + 30 = 42.5 spent,
        // 12.5 still owned, 1 + 3 = 4 pieces.
        with(stats.merchStats("a")) {
            assertEquals(42.5, amount, 0.0)
            assertEquals(12.5, ownedAmount, 0.0)
            assertEquals(4, pieces)
        }
        // The overview total is merch plus shows: 42.5 + 700.5 = 743.
        assertEquals(743.0, stats.overview().totalAmount, 0.0)
        store.deleteShow(show.id)
        store.deleteMerch(m.id)
        assertNull(store.getShow(show.id))
        // Only the sold merch at 10 × 3 is left, which gives 30.
        assertEquals(30.0, stats.overview().totalAmount, 0.0)
    }

    @Test fun anUnreadableLedgerFileOutlivesTheNextSave() {
        java.io.File(context.filesDir, "ledger.json").writeText("{broken")
        // A new start: the singleton is dropped, so get() loads the file again.
        LedgerStore::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        LedgerStore.get(context).saveMerch(MerchInput(name = "cup"))
        // Saving over an unreadable file first sets its text aside in ledger.json.bad.
        assertEquals("{broken", java.io.File(context.filesDir, "ledger.json.bad").readText())
    }

    @Test fun backupRestoresWhatWasExported() {
        store.upsertStar(Star(starId = "a", name = "Ann"))
        store.saveMerch(MerchInput(starId = "a", name = "cup", price = 8.0))
        val text = backup.exportText()
        store.clearBusiness()
        // The exported text goes back in as bytes. With replace = true it restores one star, one
        // merch and no shows.
        val prepared = backup.prepareImport(text.toByteArray())
        assertTrue(prepared.result.ok)
        val result = backup.applyImport(prepared, replace = true)
        assertEquals("恢复 1 位明星 / 1 条周边 / 0 场演出", backup.summary(result))
        assertEquals("cup", store.merch.value.single().name)
    }

    @Test fun mergeKeepsTheNewerRecord() {
        val kept = store.saveMerch(MerchInput(name = "new"))
        // The imported copy is one tick older than the stored record, so a merge keeps the stored
        // name new.
        val older = kept.copy(name = "old", updatedAt = kept.updatedAt - 1)
        val text = """{"version":1,"merch":[${Json.encodeToString(Merch.serializer(), older)}]}"""
        backup.applyImport(backup.prepareImport(text.toByteArray()), replace = false)
        assertEquals("new", store.merch.value.single().name)
    }

    @Test fun badBackupsAreRefused() {
        assertEquals("文件内容为空", backup.prepareImport(ByteArray(0)).result.error)
        assertEquals("不是有效的 JSON 文件", backup.prepareImport("[1]".toByteArray()).result.error)
        // A version given as the string 2 is still read as v2 and refused as incompatible.
        val v2 = backup.prepareImport("""{"version":"2","stars":[]}""".toByteArray()).result
        assertFalse(v2.ok)
        assertEquals("备份版本不兼容（文件 v2，当前 v1）", v2.error)
        // A zip holding an image but no ledger.json is read as a backup package and refused
        // because the ledger file is missing.
        val zip = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { it.putNextEntry(ZipEntry("images/a.jpg")); it.write(1); it.closeEntry() }
        }.toByteArray()
        assertEquals("备份包内缺少 ledger.json", backup.prepareImport(zip).result.error)
    }
}
