package com.dorsania.khmarkdown

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.services.KhmdStandIns

/**
 * Two phones signed in to one account: each test has its own app data directory, and the
 * stand-ins, which live in this JVM, carry what the first one synced to the second (run in order).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class KhmdSyncTwoDevicesTest {
    @get:Rule val temp = TemporaryFolder()

    @Test
    fun firstDeviceSyncsDocumentsAndAnImage() {
        val services = services()
        val device = syncDevice()
        device.signIn()
        val plan = device.docs("create", "# 计划\n\n本周完成同步原型。")
        val diary = device.docs("create", "# 日记")
        val picture = device.picked(image(temp.newFile("a.png"), 640, 480), "pickImage", "original")
        device.docs("save", diary["fileName"], "# 日记\n\n![图](${picture["markdownPath"]})")
        repeat(10) { device.docs("create", "# 便条 $it") }
        assertEquals(13, device.syncAndWait()["cloudObjectCount"])
        // The user opens the plan in the desktop app.
        services.setDesktopDocument(objectIdOf(plan))
    }

    @Test
    fun secondDeviceSeesThemAfterItsSync() {
        val services = KhmdStandIns.start()
        // Pages of one change: 13 changes take more pages than one run reads, so the pull continues.
        services.relay.maxPageSize = 1
        val device = syncDevice()
        device.signIn()
        val handoff = device.sync("desktopHandoff", null)
        assertEquals(listOf(true, true), listOf(handoff["available"], handoff["pending"]))
        val seen = services.relay.requests.size
        val status = device.syncAndWait()
        assertEquals(listOf(12, 1, 0), listOf(status["localDocuments"], status["localImages"], status["queued"]))
        // The desktop's document came first, before the change feed.
        val requests = services.relay.requests.drop(seen)
        assertTrue(requests.indexOfFirst { it.startsWith("GET /api/v2/vaults/${services.vaultId}/objects/${handoff["objectId"]}") } <
            requests.indexOfFirst { "/changes" in it })
        val shown = device.sync("desktopHandoff", null)
        assertEquals(listOf(false, "计划"), listOf(shown["pending"], shown["document"]["title"]))
        val diary = device.docs("list").items.single { it["title"] == "日记" }
        val content = device.docs("read", diary["fileName"])["content"] as String
        val picture = device.docs("listImageAssets").items.single()
        assertEquals(listOf("# 日记\n\n![图](${picture["markdownPath"]})", true), listOf(content, picture["valid"]))
        // Deleting here reaches the relay as a tombstone.
        device.docs("remove", "doc-${handoff["objectId"]}.md")
        assertEquals(1, device.syncAndWait()["cloudTombstoneCount"])
        assertNull(services.stored(handoff["objectId"] as String)!!.bytes)
        services.relay.maxPageSize = 100
    }
}
