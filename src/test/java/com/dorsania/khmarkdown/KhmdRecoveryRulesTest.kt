/*
 * Checks the recovery and pairing rules, both on the classes directly and through a signed-in sync
 * device that talks to the account from services(). The attempt guard runs on fixed clock values,
 * so no test has to sleep. Recovery packages and pairing payloads are built, edited as text and
 * reopened, and refusal() compares each failure by its message. The last two tests change the
 * served account's pairings or vaults under its monitor and then call the device, so each refusal
 * depends on the account state set just before.
 */
package com.dorsania.khmarkdown

import com.dorsania.khmarkdown.start.KhmdDevice
import java.io.File
import java.util.UUID
import javax.crypto.AEADBadTagException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import stubs.services.KhmdAccountStandIn

/** The message [block] fails with. */
private fun refusal(block: () -> Unit): String? = runCatching(block).exceptionOrNull()?.message

/** The rules recovery and pairing rest on. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KhmdRecoveryRulesTest {
    @get:Rule val temp = TemporaryFolder()

    @Test
    fun laterWrongRecoveryPasswordsWaitLonger() {
        // One guard counts failures per key, here "vault".
        val guard = KhmdRecoveryAttemptGuard(RuntimeEnvironment.getApplication())
        val now = 1_000_000L
        // The host test sees the two free attempts and the 5 s wait; then 15 s, 60 s and 300 s,
        // each ending on time.
        repeat(3) { guard.recordFailure("vault", now) }
        listOf(15L, 60L, 300L).forEach { seconds ->
            guard.recordFailure("vault", now)
            assertEquals("恢复密码连续验证失败，请 $seconds 秒后重试", refusal { guard.check("vault", now) })
            // This line has no assertion: check returns normally once the wait has passed, and the
            // test fails if it throws. check records nothing, so the lock from the latest failure
            // stays in force.
            guard.check("vault", now + seconds * 1000)
        }
        // The last lock ends at now + 300 000 ms, so 1 ms remains here; the message rounds that up
        // to 1 second instead of 0.
        assertEquals("恢复密码连续验证失败，请 1 秒后重试", refusal { guard.check("vault", now + 299_999) })
    }

    @Test
    fun aRecoveryPackageOpensOnlyWhole() {
        val material = KhmdOfflineRecoveryMaterial("acct_1", UUID.randomUUID().toString(), ByteArray(32) { it.toByte() }, 1_700_000_000_000)
        // create returns bytes that are text, so the header fields and the ciphertext can be
        // edited as a string below.
        val text = String(KhmdOfflineRecoveryPackage.create(material, "正确的恢复密码-1"))
        val opened = KhmdOfflineRecoveryPackage.open(text.toByteArray(), "正确的恢复密码-1")
        assertEquals(listOf("acct_1", material.vaultId, material.createdAt), listOf(opened.accountId, opened.vaultId, opened.createdAt))
        assertArrayEquals(material.vaultKey, opened.vaultKey)
        // The longest account that create() takes, 512 UTF-8 bytes, opens too.
        val longest = material.copy(accountId = "账".repeat(170) + "ab")
        assertEquals(longest.accountId, KhmdOfflineRecoveryPackage.open(KhmdOfflineRecoveryPackage.create(longest, "正确的恢复密码-1"), "正确的恢复密码-1").accountId)
        // Opens an edited text with a password and gives the refusal message, or null if it opens.
        val open = { changed: String, password: String -> refusal { KhmdOfflineRecoveryPackage.open(changed.toByteArray(), password) } }
        assertEquals("恢复包密码不正确或文件已损坏", open(text, "错误的恢复密码-1"))
        // The header is sealed with the key: another vault id fails like a wrong password.
        assertEquals("恢复包密码不正确或文件已损坏", open(text.replace(material.vaultId, UUID.randomUUID().toString()), "正确的恢复密码-1"))
        val ciphertext = text.substringAfter("ciphertext=")
        // Sets index 10 to A, or to B if it already is A, so the ciphertext always changes by one
        // character and fails with the same message as a wrong password.
        val flipped = ciphertext.replaceRange(10, 11, if (ciphertext[10] == 'A') "B" else "A")
        assertEquals("恢复包密码不正确或文件已损坏", open(text.replace(ciphertext, flipped), "正确的恢复密码-1"))
        // An iteration count other than 600000 is refused as an unsupported format, not as a wrong
        // password.
        assertEquals("不支持的恢复包格式", open(text.replace("iterations=600000", "iterations=1000"), "正确的恢复密码-1"))
        // Without the ciphertext field the package is refused as malformed.
        assertEquals("恢复包格式无效", open(text.substringBefore("ciphertext="), "正确的恢复密码-1"))
    }

    @Test
    fun aPairingPayloadRoundTripsAndAForeignVaultIsRefused() {
        val keys = KhmdDevicePairing.generateKeyPair()
        val pairingId = UUID.randomUUID().toString()
        val vaultId = UUID.randomUUID().toString()
        val payload = KhmdPairingPayload(pairingId, "s".repeat(43), vaultId, keys.publicKey)
        val text = KhmdDevicePairing.encodePayload(payload)
        val decoded = KhmdDevicePairing.decodePayload(text)
        assertEquals(listOf(pairingId, payload.secret, vaultId), listOf(decoded.pairingId, decoded.secret, decoded.vaultId))
        assertArrayEquals(keys.publicKey, decoded.requesterPublicKey)
        // Replacing everything before the first ':' with https makes the scheme invalid.
        assertEquals("配对二维码协议无效", refusal { KhmdDevicePairing.decodePayload(text.replaceBefore(':', "https")) })
        // Cutting the text at &key= drops the key field and everything after it.
        assertEquals("配对二维码字段不完整", refusal { KhmdDevicePairing.decodePayload(text.substringBefore("&key=")) })
        // The wrapped vault key opens only for the same pairing, vault and devices.
        val vaultKey = ByteArray(32) { 7 }
        val envelope = KhmdDevicePairing.wrapVaultKey(vaultKey, pairingId, vaultId, "android_a", "android_b", keys.publicKey)
        assertArrayEquals(vaultKey, KhmdDevicePairing.unwrapVaultKey(envelope, keys.privateKey, pairingId, vaultId, "android_a", "android_b", keys.publicKey))
        // Only the vault id differs here, and unwrapping fails the AEAD tag check, so the vault id
        // is bound into the envelope's authentication.
        assertTrue(runCatching {
            KhmdDevicePairing.unwrapVaultKey(envelope, keys.privateKey, pairingId, UUID.randomUUID().toString(), "android_a", "android_b", keys.publicKey)
        }.exceptionOrNull() is AEADBadTagException)
        // A connected phone refuses to approve a request for a vault other than its own.
        val services = services()
        val device = syncDevice()
        device.signIn()
        // The pairing names the test's random vault and another device, android_c, and expires 600
        // s ahead, so its only fault is the vault.
        val foreign = KhmdAccountStandIn.Pairing(pairingId, "s".repeat(43), "ABCD-EFGH", vaultId, "android_c",
            android.util.Base64.encodeToString(keys.publicKey, android.util.Base64.NO_WRAP), System.currentTimeMillis() / 1000 + 600)
        synchronized(services.account) { services.account.pairings[pairingId] = foreign }
        // The code is typed in lower case, yet the refusal names the vault, so the pairing for
        // ABCD-EFGH was found.
        assertEquals("配对请求不属于当前保险库", device.refused("inspectPairingCode", "abcd-efgh"))
    }

    @Test
    fun activationRefusesAnotherVaultOrKey() {
        val services = services()
        val device = syncDevice()
        device.signIn()
        val accountId = services.account.account.accountId
        val vaultId = services.vaultId
        // This is the key of the vault services() created; the non-null assertion fails the test
        // if that vault has none.
        val key = services.account.vaults.getValue(vaultId).key!!
        fun imported(vault: String, vaultKey: ByteArray): String? {
            val file = File(temp.root, "$vault.khmd-recovery")
            file.writeBytes(KhmdOfflineRecoveryPackage.create(KhmdOfflineRecoveryMaterial(accountId, vault, vaultKey, 1L), "正确的恢复密码-1"))
            // Every import here must be rejected; a resolved outcome fails the cast.
            return (device.answered(file, "importRecoveryPackage", "正确的恢复密码-1") as KhmdDevice.Outcome.Rejected).message
        }
        // The right vault with an all-zero key is refused as a key mismatch.
        assertEquals("恢复包密钥与当前保险库不一致", imported(vaultId, ByteArray(32)))
        // The right key under an unknown vault gives no vault on the account that the package
        // could restore.
        assertEquals("当前账号没有可由此恢复包恢复的保险库", imported(UUID.randomUUID().toString(), key))
        // Another phone made an independent vault the account's own: this phone waits to recover it.
        val independent = UUID.randomUUID().toString()
        synchronized(services.account) {
            // The new vault has no key on the account and belongs to android_other; making it
            // active gives this device a vault to recover.
            services.account.vaults[independent] = KhmdAccountStandIn.Vault(independent, null, "android_other")
            services.account.account.activeVaultId = independent
        }
        assertEquals(independent, device.sync("status")["recoveryVaultId"])
        // A package for the device's earlier vault is refused now, because that is not the vault
        // waiting to be recovered.
        assertEquals("恢复包与待恢复的保险库不一致", imported(vaultId, key))
        // It still holds the other vault's key, so it takes no other vault in its place.
        assertEquals("当前设备已连接其他保险库", imported(independent, ByteArray(32)))
    }
}
