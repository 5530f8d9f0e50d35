package com.dorsania.khmarkdown

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.services.KhmdRelayStandIn

/** The sync worker's rules, run by WorkManager against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KhmdSyncWorkerRulesTest {
    @Test
    fun anUnreachableRelayLeavesTheUploadToRetry() {
        val services = services()
        // Set before sign-in, so the device is signed in against an address its run cannot reach.
        services.account.relayUrl = "https://relay.example:9/sync"
        val device = syncDevice()
        device.signIn()
        device.docs("create", "# 离线")
        // With retries = false, waitForSync counts a re-enqueued run as done, so the test stops
        // after the first attempt instead of waiting out the backoff.
        val status = device.syncAndWait(retries = false)
        assertEquals(listOf(1, 0, "retry_wait"), listOf(status["retrying"], status["blocked"], status["phase"]))
        assertTrue((status["lastError"] as String).startsWith("网络连接失败"))
    }

    @Test
    fun aFullCloudBlocksTheUpload() {
        val services = services()
        // A 100-byte quota: the 200 repeated characters alone take 600 bytes in UTF-8 (3 bytes
        // each), so the note cannot fit.
        services.account.account.cloudBytes = 100
        val device = syncDevice()
        device.signIn()
        device.docs("create", "# 放不下的文档\n\n" + "字".repeat(200))
        val status = device.syncAndWait()
        // Blocked, not retrying (retrying is 0), so the default waitForSync, which waits out
        // retries, still returns.
        assertEquals(listOf(0, 1, "attention", "同步失败：云端空间不足"), listOf(status["retrying"], status["blocked"], status["phase"], status["lastError"]))
    }

    @Test
    fun aRefusedAccessTokenIsRenewedWithTheRefreshToken() {
        val services = services()
        val device = syncDevice()
        device.signIn()
        val note = device.docs("create", "# 续期")
        assertEquals(true, device.sync("syncNow"))
        // Read again on each call, so the second read sees the session as the worker rewrote it.
        val session = { JSONObject(device.application.getSharedPreferences("khmd_sync_secrets", 0).getString("session", null)!!) }
        val refreshToken = session().getString("refreshToken")
        // The worker's first call is refused; it renews the session and goes on.
        services.account.expireAccessTokens()
        device.online()
        device.waitForSync()
        assertNotEquals(refreshToken, session().getString("refreshToken"))
        assertEquals("# 续期", services.document(objectIdOf(note)))
    }

    @Test
    fun aRefusedRelayTokenIsRenewedOnceThenLeftToRetry() {
        val services = services()
        // Relay tokens with a zero-second lifetime, so every token the account issues is already
        // refused when used.
        services.account.relayTokenSeconds = 0
        val device = syncDevice()
        device.signIn()
        val note = device.docs("create", "# 凭证")
        val status = device.syncAndWait(retries = false)
        val path = "/api/v2/vaults/${services.vaultId}/objects/${objectIdOf(note)}"
        // Exactly two refused PUTs and no third: one renewal is tried in the run, then the note is
        // left to a retry.
        assertEquals(listOf("PUT $path 401", "PUT $path 401"), services.relay.requests.filter { it.startsWith("PUT") })
        assertEquals(listOf(1, "同步凭证需要刷新"), listOf(status["retrying"], status["lastError"]))
    }

    @Test
    fun anUploadRefusedWithAConflictBranchesALocalCopy() {
        val services = services()
        val device = syncDevice()
        device.signIn()
        val note = device.docs("create", "# 原稿")
        device.syncAndWait()
        val objectId = objectIdOf(note)
        // Uploaded over the revision the phone synced, so the desktop's edit becomes the relay's
        // current revision and the phone's base is one behind.
        services.upload(objectId, "# 电脑上改的", services.stored(objectId)!!.revisionId)
        device.docs("save", note["fileName"], "# 手机上改的")
        device.syncAndWait()
        // The relay keeps the desktop's revision; the phone's edit is kept beside it as a copy.
        assertEquals("# 电脑上改的", services.document(objectId))
        assertEquals("# 电脑上改的", device.docs("read", note["fileName"])["content"])
        // single() needs exactly two documents after the run: the original, now holding the
        // desktop text, and the copy.
        val copy = device.docs("list").items.single { it["fileName"] != note["fileName"] }
        assertEquals("# 手机上改的", device.docs("read", copy["fileName"])["content"])
        assertEquals(1, device.sync("listConflicts").items.size)
    }

    @Test
    fun aChangeFeedThatGoesBackIsRefusedWhole() {
        val services = services()
        val device = syncDevice()
        device.signIn()
        val objectId = UUID.randomUUID().toString()
        services.upload(objectId, "# 电脑上写的")
        val replayed = KhmdRelayStandIn.Change(1, UUID.randomUUID().toString(), UUID.randomUUID().toString(), "put", 0)
        val changes = services.relay.vaults.getValue(services.vaultId).changes
        // Appended under the relay's lock, which the test helpers also take when reading the
        // relay's vaults.
        synchronized(services.relay) { changes += replayed }
        // Zero documents: the valid upload on the same page is not applied either.
        assertEquals(0, device.syncAndWait()["localDocuments"])
        assertEquals("云端变化数据无效：同步变化列表校验失败", device.application.getSharedPreferences("khmd_sync_runtime", 0).getString("last_error", null))
        // Nothing on that page was applied and the cursor stayed, so the next run reads it again.
        synchronized(services.relay) { changes -= replayed }
        // With the extra entry gone, the same page is read again and yields the one document.
        assertEquals(1, device.syncAndWait()["localDocuments"])
    }

    @Test
    fun aDownloadResumesFromTheBytesKept() {
        val services = services()
        val device = syncDevice()
        device.signIn()
        val objectId = UUID.randomUUID().toString()
        val revision = services.upload(objectId, "# 续传的文档")
        // An earlier run was cut off after 40 bytes of the envelope.
        device.application.cacheDir.resolve("khmd-sync-downloads").apply { mkdirs() }
            .resolve("$objectId-$revision.envelope.part").writeBytes(services.stored(objectId)!!.bytes!!.copyOf(40))
        assertEquals(1, device.syncAndWait()["localDocuments"])
        // 40 bytes kept, so the GET asks for the range bytes=40- and the relay answers 206 Partial
        // Content.
        assertTrue("GET /api/v2/vaults/${services.vaultId}/objects/$objectId bytes=40- 206" in services.relay.requests)
        assertEquals("# 续传的文档", device.docs("read", "doc-$objectId.md")["content"])
    }

    @Test
    fun anUploadSessionReplyInTwoReadsIsReadWhole() {
        // A relay whose answer to the new upload session arrives in two pieces.
        val password = "changeit".toCharArray()
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply {
            init(KeyStore.getInstance("PKCS12").apply { FileInputStream(System.getProperty("khmd.stub.keystore")).use { load(it, password) } }, password)
        }
        // Bound where relay.example resolves, with port 0 taking any free port, which the client's
        // URL then names.
        val relay = HttpsServer.create(InetSocketAddress(InetAddress.getByName("relay.example"), 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
            createContext("/") { exchange ->
                exchange.requestBody.readBytes()
                // A length of 0 makes the JDK server send a chunked reply; the flush and the 300
                // ms pause split the JSON across two reads.
                exchange.sendResponseHeaders(201, 0)
                exchange.responseBody.use { body ->
                    body.write("{\"status\":".toByteArray())
                    body.flush()
                    Thread.sleep(300)
                    body.write("\"completed\"}".toByteArray())
                }
            }
            start()
        }
        try {
            val envelope = File.createTempFile("envelope", ".bin").apply { writeText("密文"); deleteOnExit() }
            // The payload hash the client is given: SHA-256 of the envelope as lowercase hex, two
            // digits per byte.
            val hash = MessageDigest.getInstance("SHA-256").digest(envelope.readBytes()).joinToString("") { "%02x".format(it) }
            val ids = List(3) { UUID.randomUUID().toString() }
            val outcome = KhmdChunkUploadClient().upload("https://relay.example:${relay.address.port}/sync", ids[0], "rt_token", ids[1], ids[2], null, envelope, hash)
            // "success" only if the client joined both pieces into the full JSON before parsing
            // it.
            assertEquals(KhmdChunkUploadOutcome("success"), outcome)
        } finally {
            // In finally, so a failed assert does not leave the server bound.
            relay.stop(0)
        }
    }

    @Test
    fun oneRunUploadsAtMostTwentyOperations() {
        val services = services()
        val device = syncDevice()
        device.signIn()
        // 21 notes against a limit of 20 operations per run: 20 reach the relay and 1 stays
        // queued.
        repeat(21) { device.docs("create", "# 第 $it 篇") }
        // retries = false counts work queued behind the finished run as done, so the test checks
        // the state after exactly one run.
        assertEquals(1, device.syncAndWait(retries = false)["queued"])
        assertEquals(20, services.relay.vaults.getValue(services.vaultId).objects.size)
    }
}
