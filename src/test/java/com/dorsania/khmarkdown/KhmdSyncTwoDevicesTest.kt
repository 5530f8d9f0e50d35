package com.dorsania.khmarkdown

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Two phones signed in to one account: the first, a start process with its own app data directory,
 * syncs notes and an image; this one then signs in and receives them.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KhmdSyncTwoDevicesTest {
    @get:Rule val temp = TemporaryFolder()

    @Test
    fun secondDeviceSeesWhatTheFirstSynced() {
        val services = services()
        KhmdOtherPhone().use { first ->
            listOf("KhmdSync.beginLogin []", "@browse", "KhmdSync.pollLogin []").forEach(first::say)
            val plan = JSONObject(first.docs("create", "# 计划\n\n本周完成同步原型。")).getString("fileName")
            val diary = JSONObject(first.docs("create", "# 日记")).getString("fileName")
            first.docs("pickImage", "original")
            val picture = JSONObject(first.say("@pick ${image(temp.newFile("a.png"), 640, 480)}")).getString("markdownPath")
            first.docs("save", diary, "# 日记\n\n![图]($picture)")
            repeat(10) { first.docs("create", "# 便条 $it") }
            first.syncAndWait()
            // The user opens the plan in the desktop app.
            services.setDesktopDocument(plan.removePrefix("doc-").removeSuffix(".md"))
        }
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
