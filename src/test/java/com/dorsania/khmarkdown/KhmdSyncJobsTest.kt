package com.dorsania.khmarkdown

import android.content.Intent
import android.os.Looper
import androidx.work.WorkManager
import com.dorsania.khmarkdown.start.KhmdDevice
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.services.KhmdStandIns

/** Calls KhmdSync.[method] as the JavaScript side does and returns what it resolved with. */
fun KhmdDevice.sync(method: String, vararg args: Any?): Any? =
    when (val outcome = call("KhmdSync", method, JSONArray(args.toList()))) {
        is KhmdDevice.Outcome.Resolved -> outcome.value
        else -> throw AssertionError("$method settled with $outcome")
    }

/** The stand-ins with a new account on the free tier and an empty relay. */
fun services(): KhmdStandIns.Running = KhmdStandIns.start().reset()

/**
 * A phone with the app just installed. Its periodic sync is cancelled: it starts together with the
 * first queued run when the phone goes online, and the worker, which runs one at a time, sends one
 * of the two to a retry 30 s later.
 */
fun syncDevice() = KhmdDevice().also { WorkManager.getInstance(it.application).cancelUniqueWork("khmd-sync-periodic").result.get() }

/** Signs in as a user does: the app opens the verification page and the user's browser fetches it. */
fun KhmdDevice.signIn() {
    sync("beginLogin")
    browse()
    assertEquals("connected", sync("pollLogin")["state"])
}

/** The user taps sync with the phone online; returns the status once the worker is done. */
fun KhmdDevice.syncAndWait(retries: Boolean = true): Any? {
    assertEquals(true, sync("syncNow"))
    online()
    waitForSync(retries)
    return sync("status")
}

fun objectIdOf(document: Any?) = (document["fileName"] as String).removePrefix("doc-").removeSuffix(".md")

val KhmdStandIns.Running.vaultId: String get() = account.account.activeVaultId!!
fun KhmdStandIns.Running.stored(objectId: String) = synchronized(relay) { relay.vaults[vaultId]!!.objects[objectId] }

/** The text of a document the relay keeps, decrypted with the vault key as another device does. */
fun KhmdStandIns.Running.document(objectId: String): String? {
    val stored = stored(objectId) ?: return null
    val key = account.vaults.getValue(vaultId).key!!
    val plain = KhmdSyncCrypto.decrypt(key, vaultId, objectId, stored.revisionId, "put", stored.bytes ?: return null)
    return JSONObject(String(plain)).getString("payload")
}

/** Another device (a desktop) uploads [content] as [objectId] over [base]; returns the new revision. */
fun KhmdStandIns.Running.upload(objectId: String, content: String, base: String = "*"): String {
    val revision = UUID.randomUUID().toString()
    val payload = JSONObject().put("schema", 2).put("objectId", objectId).put("kind", "document")
        .put("path", "桌面.khmd").put("payloadEncoding", "utf8").put("payload", content).toString().toByteArray()
    val envelope = KhmdSyncCrypto.encrypt(account.vaults.getValue(vaultId).key!!, vaultId, objectId, revision, "put", payload)
    val token = relay.issueToken(vaultId, "desktop", account.account.cloudBytes, 600)
    (URL("${account.relayUrl}/api/v2/vaults/$vaultId/objects/$objectId").openConnection() as HttpURLConnection).run {
        requestMethod = "PUT"
        doOutput = true
        setRequestProperty("Authorization", "Bearer $token")
        setRequestProperty("If-Match", base)
        setRequestProperty("X-Revision-Id", revision)
        outputStream.use { it.write(envelope) }
        assertEquals(200, responseCode)
    }
    return revision
}

/** One test per KhmdSync job of JOBS.md 14–17, against the account service and relay stand-ins. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KhmdSyncJobsTest {
    @get:Rule val temp = TemporaryFolder()

    @Test
    fun statusSignInThroughTheVerificationPageAndLogout() {
        val services = services()
        val device = syncDevice()
        val before = device.sync("status")
        assertEquals(listOf(false, false, "idle"), listOf(before["connected"], before["accountConnected"], before["phase"]))
        val pending = device.sync("beginLogin")
        assertEquals("pending", pending["state"])
        // The app sent the verification page to the browser; until the user opens it, polling waits.
        val page = shadowOf(device.application).peekNextStartedActivity()
        assertEquals(listOf(Intent.ACTION_VIEW, "https://account.example/app/device?user_code=${pending["userCode"]}"), listOf(page.action, page.dataString))
        assertEquals("pending", device.sync("pollLogin")["state"])
        device.browse()
        val connected = device.sync("pollLogin")
        assertEquals(listOf("connected", "khMarkdown 用户", "free"), listOf(connected["state"], connected["displayName"], connected["tier"]))
        val after = device.sync("status")
        assertEquals(listOf(true, true, services.vaultId, "free"), listOf(after["connected"], after["accountConnected"], after["vaultId"], after["tier"]))
        // The free tier: cloud sync with 100 MiB, no AI tools, no preview channel.
        assertEquals(listOf(true, 104857600.0, false, false), listOf(after["cloudSync"], after["cloudBytes"], after["aiTools"], after["previewChannel"]))
        assertEquals(true, device.sync("logout"))
        val out = device.sync("status")
        assertEquals(listOf(false, false, null), listOf(out["connected"], out["accountConnected"], out["displayName"]))
    }

    @Test
    fun syncUploadsNewEditedAndDeletedDocumentsAndImages() {
        val services = services()
        val device = syncDevice()
        device.signIn()
        val plan = device.docs("create", "# 计划\n\n本周完成同步原型。")
        val diary = device.docs("create", "# 日记")
        val shown = device.picked(image(temp.newFile("a.png"), 640, 480), "pickImage", "original")
        val spare = device.picked(image(temp.newFile("b.jpg"), 800, 600), "pickImage", "original")
        device.docs("save", diary["fileName"], "# 日记\n\n![图](${shown["markdownPath"]})")
        assertEquals(true, device.sync("syncNow"))
        assertEquals(listOf("queued", 2), device.sync("status").let { listOf(it["phase"], it["queued"]) })
        device.online()
        device.waitForSync()
        val synced = device.sync("status")
        assertEquals(listOf("idle", 0, 4), listOf(synced["phase"], synced["queued"], synced["cloudObjectCount"]))
        assertTrue(synced["lastSuccessAt"] as Double > 0 && synced["cloudUsedBytes"] as Double > 2 * 2048)
        assertEquals("# 日记\n\n![图](${shown["markdownPath"]})", services.document(objectIdOf(diary)))
        // Images go through chunked upload sessions.
        assertEquals(2, services.relay.requests.count { Regex("POST .*/uploads/.*/complete 200").matches(it) })
        // An edit, a deleted document and a deleted image.
        device.docs("save", diary["fileName"], "# 日记\n\n改过了。")
        device.docs("remove", plan["fileName"])
        device.docs("deleteImageAsset", spare["markdownPath"])
        val after = device.syncAndWait()
        assertEquals(listOf(0, 2, 2), listOf(after["queued"], after["cloudObjectCount"], after["cloudTombstoneCount"]))
        assertEquals("# 日记\n\n改过了。", services.document(objectIdOf(diary)))
        assertNull(services.stored(objectIdOf(plan))!!.bytes)
        // A note saved while a run pulls, after its uploads, gets a run after it. The relay's answer
        // to the pull waits while its request log is held.
        val late = synchronized(services.relay.requests) {
            assertEquals(true, device.sync("syncNow"))
            while (device.sync("status")["phase"] != "downloading") {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
            device.docs("create", "# 追记")
        }
        device.waitForSync()
        assertEquals(listOf(0, 3), device.sync("status").let { listOf(it["queued"], it["cloudObjectCount"]) })
        assertEquals("# 追记", services.document(objectIdOf(late)))
    }

    @Test
    fun cleanupStorageRemovesInterruptedUploadsAndOldSnapshots() {
        val services = services()
        val device = syncDevice()
        device.signIn()
        // An upload another device left unfinished, and a local snapshot no revision names, a day old.
        val token = services.relay.issueToken(services.vaultId, "desktop", 1 shl 20, 600)
        (URL("${services.account.relayUrl}/api/v2/vaults/${services.vaultId}/uploads").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Authorization", "Bearer $token")
            outputStream.use { it.write(JSONObject().put("objectId", UUID.randomUUID()).put("revisionId", UUID.randomUUID())
                .put("totalBytes", 300_000).put("payloadHash", "0".repeat(64)).toString().toByteArray()) }
            assertEquals(201, responseCode)
        }
        val snapshot = device.file("revisions", "rev-${UUID.randomUUID()}.md").apply { parentFile!!.mkdirs(); writeText("旧快照") }
        snapshot.setLastModified(System.currentTimeMillis() - 25 * 3600_000L)
        val cleaned = device.sync("cleanupStorage")
        assertEquals(listOf(true, 1, 1), listOf(cleaned["ok"], cleaned["localCleanedFiles"], cleaned["cloudCleanedUploads"]))
        assertEquals(false, snapshot.exists())
        assertEquals(0, device.sync("status")["pendingUploadCount"])
    }
}
