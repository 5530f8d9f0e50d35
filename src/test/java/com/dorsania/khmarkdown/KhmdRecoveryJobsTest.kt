package com.dorsania.khmarkdown

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import com.dorsania.khmarkdown.start.KhmdDevice
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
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

/** The message KhmdSync.[method] rejected with. */
fun KhmdDevice.refused(method: String, vararg args: Any?): String? =
    (call("KhmdSync", method, JSONArray(args.toList())) as KhmdDevice.Outcome.Rejected).message

/** Calls a KhmdSync picker or camera method, then answers it with [file]. */
fun KhmdDevice.answered(file: File, method: String, vararg args: Any?): KhmdDevice.Outcome {
    assertEquals(KhmdDevice.Outcome.Waiting, call("KhmdSync", method, JSONArray(args.toList())))
    return answerPicker(file)
}

/** Signs in to an account whose vault this device does not hold: it is left waiting to recover it. */
fun KhmdDevice.signInToRecover(): Any? {
    sync("beginLogin")
    browse()
    return sync("pollLogin").also { assertEquals("recovery_required", it["state"]) }
}

/**
 * JOBS.md 18–21 as a user meets them, in order on one account: device A makes an independent vault
 * and a recovery password, then other phones recover it with the password, the offline package and
 * by pairing. The stand-ins, which live in this JVM, carry the account from one test to the next.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class KhmdRecoveryJobsTest {
    @get:Rule val temp = TemporaryFolder()

    @Test
    fun a_independentVaultRecoveryPasswordAndPackageExport() {
        val services = services()
        val device = syncDevice()
        device.signIn()
        val accountVault = services.vaultId
        assertEquals(true, device.sync("createIndependentVault"))
        val vaultId = device.sync("status")["vaultId"] as String
        // The service learnt of the new vault and keeps no key of it.
        assertEquals(listOf(vaultId, null), listOf(services.vaultId, services.account.vaults.getValue(vaultId).key))
        assertTrue(vaultId != accountVault)
        device.docs("create", "# 旅行计划\n\n周六去杭州。")
        assertEquals(1, device.syncAndWait()["cloudObjectCount"])
        assertEquals(true, device.sync("setRecoveryPassword", PASSWORD))
        assertTrue(services.account.vaults.getValue(vaultId).recoveryEnvelope != null)
        // The offline package goes where the user saves it.
        assertEquals(KhmdDevice.Outcome.Waiting, device.call("KhmdSync", "exportRecoveryPackage", JSONArray(listOf(PASSWORD, "我的恢复包"))))
        assertEquals("我的恢复包.khmd-recovery", device.openPicker()!!.getStringExtra("android.intent.extra.TITLE"))
        assertEquals(KhmdDevice.Outcome.Resolved(true), device.answerPicker(packageFile))
        assertTrue(packageFile.readText().contains("vaultId=$vaultId\n"))
    }

    @Test
    fun b_recoverVaultWithThePassword() {
        val services = KhmdStandIns.start()
        val device = syncDevice()
        assertEquals(true, device.signInToRecover()["recoveryConfigured"])
        val waiting = device.sync("status")
        assertEquals(listOf(false, true, services.vaultId), listOf(waiting["connected"], waiting["recoveryRequired"], waiting["recoveryVaultId"]))
        assertEquals("恢复密码不正确，或恢复密钥已经损坏", device.refused("recoverVault", "不是这个恢复密码"))
        assertEquals(true, device.sync("recoverVault", PASSWORD))
        val status = device.syncAndWait()
        assertEquals(listOf(true, false, services.vaultId, 1), listOf(status["connected"], status["recoveryRequired"], status["vaultId"], status["localDocuments"]))
        assertEquals("# 旅行计划\n\n周六去杭州。", device.docs("read", device.docs("list").items.single()["fileName"])["content"])
    }

    @Test
    fun c_importRecoveryPackageAfterWrongPasswords() {
        val services = KhmdStandIns.start()
        val device = syncDevice()
        device.signInToRecover()
        // Two wrong passwords are free; the third makes the next try wait 5 s, even with the right one.
        repeat(3) { assertEquals("恢复密码不正确，或恢复密钥已经损坏", device.refused("recoverVault", "不是这个恢复密码")) }
        assertTrue(device.refused("recoverVault", PASSWORD)!!.matches(Regex("恢复密码连续验证失败，请 [1-5] 秒后重试")))
        // The offline package: a wrong password and another account's package are refused.
        val refusal = { file: File, password: String -> (device.answered(file, "importRecoveryPackage", password) as KhmdDevice.Outcome.Rejected).message }
        assertEquals("恢复包密码不正确或文件已损坏", refusal(packageFile, "不是这个恢复密码"))
        val foreign = temp.newFile("other.khmd-recovery").apply {
            writeBytes(KhmdOfflineRecoveryPackage.create(KhmdOfflineRecoveryMaterial("acct_other", services.vaultId, ByteArray(32), 1L), PASSWORD))
        }
        assertEquals("恢复包不属于当前登录账号", refusal(foreign, PASSWORD))
        assertEquals(KhmdDevice.Outcome.Resolved(true), device.answered(packageFile, "importRecoveryPackage", PASSWORD))
        val status = device.syncAndWait()
        assertEquals(listOf(true, services.vaultId, 1), listOf(status["connected"], status["vaultId"], status["localDocuments"]))
        // Recovering cleared the wait.
        KhmdRecoveryAttemptGuard(device.application).check(services.vaultId)
    }

    @Test
    fun d_pairingByCodeAndByQrPhoto() {
        val services = KhmdStandIns.start()
        val device = syncDevice()
        device.signInToRecover()
        // The connected phone: another start process that recovered the vault with the password.
        KhmdOtherPhone().use { connected ->
            listOf("KhmdSync.beginLogin []", "@browse", "KhmdSync.pollLogin []").forEach(connected::say)
            assertEquals("true", connected.say("KhmdSync.recoverVault [\"$PASSWORD\"]"))
            // A request the user cancels can no longer be approved.
            val cancelled = device.sync("startDevicePairing")
            assertEquals(true, device.sync("cancelDevicePairing"))
            assertEquals(false, device.sync("status")["devicePairingPending"])
            assertTrue(connected.say("KhmdSync.inspectPairingCode [\"${cancelled["manualCode"]}\"]").startsWith("error SYNC_PAIRING_INSPECT_FAILED"))
            // By the manual code.
            val request = device.sync("startDevicePairing")
            assertEquals("pending", device.sync("claimDevicePairing")["state"])
            val inspected = JSONObject(connected.say("KhmdSync.inspectPairingCode [\"${request["manualCode"]}\"]"))
            assertEquals(request["fingerprint"], inspected.getString("fingerprint"))
            assertEquals("true", connected.say("KhmdSync.approveDevicePairing []"))
            assertEquals("connected", device.sync("claimDevicePairing")["state"])
            val status = device.syncAndWait()
            assertEquals(listOf(true, services.vaultId, 1), listOf(status["connected"], status["vaultId"], status["localDocuments"]))
            // By a photo of the QR image: the user signs in again and shows the code to the other phone's camera.
            assertEquals(true, device.sync("logout"))
            device.signInToRecover()
            val shown = device.sync("startDevicePairing")
            val photo = photoOf(device.open(Uri.parse(shown["qrUri"] as String)), temp.newFile("qr.jpg"))
            assertTrue(connected.say("KhmdSync.scanDevicePairing []").endsWith("IMAGE_CAPTURE"))
            assertEquals(shown["fingerprint"], JSONObject(connected.say("@pick $photo")).getString("fingerprint"))
            assertEquals("true", connected.say("KhmdSync.approveDevicePairing []"))
            assertEquals("connected", device.sync("claimDevicePairing")["state"])
            val paired = device.sync("status")
            assertEquals(listOf(true, services.vaultId), listOf(paired["connected"], paired["vaultId"]))
            assertNull(paired["recoveryVaultId"])
        }
    }

    /** A camera photo of [png]: the QR, a little smaller and turned, off-centre on a grey background. */
    private fun photoOf(png: ByteArray, file: File): File {
        val photo = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(150, 144, 134)) }
        Canvas(photo).run {
            rotate(4f, 800f, 600f)
            drawBitmap(BitmapFactory.decodeByteArray(png, 0, png.size), null, Rect(520, 330, 1120, 930), Paint(Paint.FILTER_BITMAP_FLAG))
        }
        file.outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        return file
    }

    companion object {
        const val PASSWORD = "山高水长-恢复密码"
        val packageFile = File("target/recovery-test/vault.khmd-recovery").apply { parentFile!!.mkdirs() }
    }
}
