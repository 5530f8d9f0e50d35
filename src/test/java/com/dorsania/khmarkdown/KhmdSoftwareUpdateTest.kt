/*
 * Tests the software update plugin through KhmdDevice calls, with KhmdStandIns serving the account
 * and the release files, and then the checks khmdVerifyReleaseIdentity and khmdNormalizeSha256 on
 * their own. Download tests build real APKs with aapt and apksigner and describe them with
 * release(), which takes size and SHA-256 from the archive itself. downloadAndInstall then either
 * refuses with a message or opens the package installer on a FileProvider Uri. Preview tests
 * restart the services for fresh account state, make the account paid and sign in again.
 */
package com.dorsania.khmarkdown

import android.content.Intent
import com.dorsania.khmarkdown.start.KhmdDevice
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.services.KhmdStandIns

/**
 * KhmdSoftwareUpdate (jobs 23–26) through the host, the preview channel and the release website on
 * the account stand-in, then the rules these jobs rest on.
 */
@RunWith(RobolectricTestRunner::class)
class KhmdSoftwareUpdateTest {
    @get:Rule val temp = TemporaryFolder()

    @After
    fun stopStandIns() = KhmdStandIns.stop()

    /**
     * Passes the arguments as one JSON array; resolved and refused cast the outcome and fail the
     * test on the other kind.
     */
    private fun KhmdDevice.update(method: String, vararg args: Any?) = call("KhmdSoftwareUpdate", method, JSONArray(args.toList()))
    private fun KhmdDevice.resolved(method: String, vararg args: Any?) = (update(method, *args) as KhmdDevice.Outcome.Resolved).value
    private fun KhmdDevice.refused(method: String, vararg args: Any?) = (update(method, *args) as KhmdDevice.Outcome.Rejected).message

    /** Signs in as the user does: the verification page in the browser approves the code. */
    private fun KhmdDevice.signIn() {
        call("KhmdSync", "beginLogin")
        browse()
        // Sign-in counts only when pollLogin reports connected after the browser step.
        assertEquals("connected", (call("KhmdSync", "pollLogin") as KhmdDevice.Outcome.Resolved).value["state"])
    }

    /**
     * Lowercase hex with two digits per byte, the form the release checks compare.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** A real APK: aapt packages a manifest, apksigner signs it with the certificate the installed app holds. */
    private fun apk(packageName: String, versionCode: Int): ByteArray {
        val dir = temp.newFolder()
        File(dir, "AndroidManifest.xml").writeText(
            """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$packageName" """ +
                """android:versionCode="$versionCode"><uses-sdk android:minSdkVersion="24" android:targetSdkVersion="34" /><application /></manifest>""",
        )
        val apk = File(dir, "app.apk")
        // Both tools must be on the PATH and exit with 0, and the framework resources and the
        // keystore named by khmd.stub.keystore must exist on the host. Disabling v4 signing keeps
        // apksigner from writing a separate signature file beside the APK.
        for (command in listOf(
            listOf("aapt", "package", "-M", "$dir/AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", "$apk"),
            listOf("apksigner", "sign", "--ks", System.getProperty("khmd.stub.keystore"), "--ks-pass", "pass:changeit", "--ks-key-alias", "stub",
                "--min-sdk-version", "24", "--v4-signing-enabled", "false", "$apk"),
        )) assertEquals(0, ProcessBuilder(command).inheritIO().start().waitFor())
        return apk.readBytes()
    }

    /**
     * Release metadata for version code 63, one above the build's 62. Size and sha256 come from
     * the given archive, so a test that wants a mismatch overrides one field.
     */
    private fun release(apk: ByteArray, channel: String = "stable") = JSONObject()
        .put("channel", channel).put("version", "0.1.62").put("versionCode", 63).put("packageName", BuildConfig.APPLICATION_ID)
        .put("signingCertificateSha256", sha256(KhmdDevice.signingCertificate()))
        .put("downloadUrl", "https://account.example/app/releases/khMarkdown-63.apk").put("size", apk.size).put("sha256", sha256(apk))

    /**
     * Lists the files left in the update cache; the list is empty when the directory does not
     * exist.
     */
    private fun KhmdDevice.updateFiles() = File(application.cacheDir, "khmd-updates").list().orEmpty().toList()

    /** The installer the app opened: its action, the downloaded file's content Uri and the type. */
    private fun KhmdDevice.installer() = openedInstaller()?.let { listOf(it.action, it.dataString, it.type) }
    /**
     * What a successful install opens: a view intent on the downloaded file through the app's
     * FileProvider, with the APK MIME type.
     */
    private val installerOf63 = listOf(Intent.ACTION_VIEW, "content://com.dorsania.khmarkdown.fileprovider/updates/khMarkdown-63.apk",
        "application/vnd.android.package-archive")

    @Test
    fun currentBuildReportsTheBuildAndTheInstalledSigningCertificate() {
        val build = KhmdDevice().resolved("currentBuild")
        // The version code arrives as a JSON number read as Double, hence 62.0; this build's
        // channel is website.
        assertEquals(listOf("0.1.61", 62.0, "com.dorsania.khmarkdown", "website", sha256(KhmdDevice.signingCertificate())),
            listOf("version", "versionCode", "packageName", "channel", "signingCertificateSha256").map { build[it] })
    }

    @Test
    fun checkStateCachedReleaseAndSkippedVersionAreKeptPerChannel() {
        val device = KhmdDevice()
        val now = System.currentTimeMillis().toDouble()
        // The arguments are the channel, the last attempt time and the last success time, in epoch
        // milliseconds.
        assertEquals(true, device.resolved("writeCheckState", "stable", now - 60_000, now - 120_000))
        // A timestamp more than five minutes ahead is stored as 0.
        assertEquals(true, device.resolved("writeCheckState", "vip-preview", now + 3_600_000, now))
        assertEquals(listOf(now - 60_000, now - 120_000), device.resolved("readCheckState", "stable").let { listOf(it["lastAttemptAt"], it["lastSuccessfulAt"]) })
        // Only the future attempt time is zeroed; the success time at now is kept.
        assertEquals(listOf(0.0, now), device.resolved("readCheckState", "vip-preview").let { listOf(it["lastAttemptAt"], it["lastSuccessfulAt"]) })
        assertEquals("更新通道无效", device.refused("readCheckState", "beta"))

        val release = JSONObject().put("platform", "android").put("channel", "stable").put("version", "0.1.62")
        // fetchedAt is written along with the release but not returned on read.
        assertEquals(true, device.resolved("writeCachedRelease", "stable", JSONObject().put("release", release).put("fetchedAt", 1).toString()))
        assertEquals(JSONObject().put("release", release).toString(), device.resolved("readCachedRelease", "stable"))
        // Each channel has its own entry; vip-preview has none yet.
        assertNull(device.resolved("readCachedRelease", "vip-preview"))
        // The release inside must name the channel it is stored under.
        assertEquals("更新缓存的通道无效", device.refused("writeCachedRelease", "vip-preview", JSONObject().put("release", release).toString()))
        release.put("platform", "ios")
        assertEquals("更新缓存的平台无效", device.refused("writeCachedRelease", "stable", JSONObject().put("release", release).toString()))
        // Writing null removes the entry.
        assertEquals(true, device.resolved("writeCachedRelease", "stable", null))
        assertNull(device.resolved("readCachedRelease", "stable"))

        // Surrounding spaces are trimmed before the version is checked and stored.
        assertEquals(true, device.resolved("writeSkippedVersion", "stable", " 0.1.62 "))
        assertEquals("0.1.62", device.resolved("readSkippedVersion", "stable"))
        assertNull(device.resolved("readSkippedVersion", "vip-preview"))
        // A leading v makes the version invalid.
        assertEquals("忽略版本号无效", device.refused("writeSkippedVersion", "stable", "v0.1.63"))
        assertEquals("更新通道无效", device.refused("writeSkippedVersion", "nightly", "0.1.63"))
        assertEquals(true, device.resolved("writeSkippedVersion", "stable", null))
        assertNull(device.resolved("readSkippedVersion", "stable"))
    }

    @Test
    fun previewReleaseIsForAPaidAccountOnly() {
        // Stops any running instance, so start() gives an account that no other test made paid.
        KhmdStandIns.stop()
        val standIns = KhmdStandIns.start()
        val device = KhmdDevice()
        // Refused before sign-in, then refused again for a signed-in account without preview.
        assertEquals("请先登录有预览权限的账号", device.refused("fetchPreviewRelease"))
        device.signIn()
        assertEquals("当前账号没有预览更新权限", device.refused("fetchPreviewRelease"))
        // Only this test makes the stand-in's account paid; the session learns it at the next sign-in.
        standIns.account.account.previewChannel = true
        // Only the metadata matters here, so a one-byte archive is enough.
        standIns.account.previewRelease = release(ByteArray(1), "vip-preview").put("platform", "android")
        device.signIn()
        // The fetch returns JSON text that wraps the release.
        val fetched = JSONObject(device.resolved("fetchPreviewRelease") as String).getJSONObject("release")
        assertEquals(listOf("0.1.62", "vip-preview"), listOf(fetched.getString("version"), fetched.getString("channel")))
    }

    @Test
    fun stableDownloadIsCheckedThenHandedToTheInstaller() {
        val standIns = KhmdStandIns.start()
        val apk = apk(BuildConfig.APPLICATION_ID, 63)
        // The server returns this archive for the file name in downloadUrl.
        standIns.account.releaseFiles["khMarkdown-63.apk"] = apk
        val device = KhmdDevice()
        // Each refused download must leave the update cache empty, including the archive whose
        // hash failed.
        fun install(archive: ByteArray = apk, change: JSONObject.() -> Unit) = device.refused("downloadAndInstall", release(archive).apply(change)).also {
            assertEquals(listOf<String>(), device.updateFiles())
        }
        assertEquals("安装包 SHA-256 校验失败，文件已删除", install { put("sha256", "0".repeat(64)) })
        // The declared size is one byte short of what the server sends.
        assertEquals("安装包服务器大小与发布信息不一致", install { put("size", apk.size - 1) })
        assertEquals("更新下载地址必须使用 HTTPS", install { put("downloadUrl", "http://account.example/app/releases/khMarkdown-63.apk") })
        // The package manager reads each downloaded archive anew (the website serves them at one address):
        // another package's, or an older version's, is refused.
        val other = apk("com.example.other", 63).also { standIns.account.releaseFiles["khMarkdown-63.apk"] = it }
        // The metadata describes the other archive correctly, so only the package name read from
        // the archive differs.
        assertEquals("下载的 APK 包名不匹配", install(other) {})
        val older = apk(BuildConfig.APPLICATION_ID, 40).also { standIns.account.releaseFiles["khMarkdown-63.apk"] = it }
        // The metadata also says 40, so the refusal is not a mismatch: 40 is not above the
        // installed 62.
        assertEquals("下载的版本不高于当前版本", install(older) { put("versionCode", 40) })
        standIns.account.releaseFiles["khMarkdown-63.apk"] = apk
        // With the real archive served again, the download passes every check.
        assertEquals(true, device.resolved("downloadAndInstall", release(apk)))
        assertEquals(installerOf63, device.installer())
    }

    @Test
    fun previewDownloadUsesATicketOfAPaidAccount() {
        KhmdStandIns.stop()
        val standIns = KhmdStandIns.start()
        val apk = apk(BuildConfig.APPLICATION_ID, 63)
        val device = KhmdDevice()
        device.signIn()
        // Without downloadUrl the download goes through the account, and an account that is not
        // paid is refused.
        assertEquals("当前账号没有预览更新权限", device.refused("downloadAndInstall", release(apk, "vip-preview").apply { remove("downloadUrl") }))
        standIns.account.account.previewChannel = true
        standIns.account.previewRelease = release(apk, "vip-preview").put("platform", "android")
        // The server hands out this archive for the preview download.
        standIns.account.previewPackage = apk
        device.signIn()
        // The same metadata now passes, and the archive comes from previewPackage.
        assertEquals(true, device.resolved("downloadAndInstall", release(apk, "vip-preview").apply { remove("downloadUrl") }))
        assertEquals(installerOf63, device.installer())
    }

    @Test
    fun releaseIdentityMustMatchTheInstalledAppAndBeNewer() {
        val cert = "a".repeat(64)
        // current is the installed app, expected is the update metadata, and the third argument is
        // what the downloaded APK reports.
        val current = KhmdReleaseIdentity("com.dorsania.khmarkdown", 62, cert)
        val expected = current.copy(versionCode = 63)
        fun refusal(expected: KhmdReleaseIdentity, archive: KhmdReleaseIdentity) =
            runCatching { khmdVerifyReleaseIdentity(current, expected, archive) }.exceptionOrNull()?.message
        assertNull(refusal(expected, expected))
        // When both name another package, the refusal compares the metadata with the installed
        // app, so that check runs before the archive's.
        assertEquals("更新包与当前应用不是同一个安装通道", refusal(expected.copy(packageName = "com.example.other"), expected.copy(packageName = "com.example.other")))
        assertEquals("下载的 APK 包名不匹配", refusal(expected, expected.copy(packageName = "com.example.other")))
        // Equal version codes are refused, not only lower ones.
        assertEquals("下载的版本不高于当前版本", refusal(current, current))
        assertEquals("下载的版本不高于当前版本", refusal(expected.copy(versionCode = 61), expected.copy(versionCode = 61)))
        // An archive newer than its metadata declares is still refused, as a mismatch.
        assertEquals("下载的 APK 版本号不匹配", refusal(expected, expected.copy(versionCode = 64)))
        // The metadata's certificate hash and the archive's are each checked against the app, each
        // with its own message.
        assertEquals("更新元数据的签名证书与当前应用不一致", refusal(expected.copy(signingCertificateSha256 = "b".repeat(64)), expected))
        assertEquals("下载的 APK 签名证书与当前应用不一致", refusal(expected, expected.copy(signingCertificateSha256 = "b".repeat(64))))
    }

    @Test
    fun sha256IsNormalized() {
        // Surrounding whitespace is trimmed and the hex is lowercased.
        assertEquals("ab".repeat(32), khmdNormalizeSha256(" ${"AB".repeat(32)}\n"))
        // Refused inputs: 62 hex digits, a non-hex letter, a prefixed form and an empty string.
        for (bad in listOf("ab".repeat(31), "g".repeat(64), "sha256:" + "ab".repeat(32), "")) {
            assertEquals("SHA-256 格式无效", runCatching { khmdNormalizeSha256(bad) }.exceptionOrNull()?.message)
        }
    }

    @Test
    fun cachedReleasesAreNormalizedOnWriteAndRead() {
        val device = KhmdDevice()
        val release = JSONObject().put("platform", "android").put("channel", "stable")
        // A null release is an entry.
        device.resolved("writeCachedRelease", "vip-preview", """{"release":null}""")
        assertEquals("""{"release":null}""", device.resolved("readCachedRelease", "vip-preview"))
        // An empty string fails the size check, not parsing.
        assertEquals("更新缓存大小无效", device.refused("writeCachedRelease", "stable", ""))
        // The limit counts UTF-8 bytes: 21,846 three-byte characters are 65,538 bytes.
        assertEquals("更新缓存大小无效", device.refused("writeCachedRelease", "stable", """{"release":null,"n":"${"中".repeat(21_846)}"}"""))
        assertEquals("更新缓存缺少 release", device.refused("writeCachedRelease", "stable", """{"fetchedAt":1}"""))
        // release must be an object or null; an array is refused.
        assertEquals("更新缓存格式无效", device.refused("writeCachedRelease", "stable", """{"release":[]}"""))
        // An entry of another channel found in storage is dropped on read.
        val preferences = device.application.getSharedPreferences("software_updates", 0)
        // put changes release in place, so the stored entry names vip-preview under the stable
        // key.
        preferences.edit().putString("stable_cached_release", JSONObject().put("release", release.put("channel", "vip-preview")).toString()).commit()
        assertNull(device.resolved("readCachedRelease", "stable"))
        // The read also removed the bad entry from storage.
        assertNull(preferences.getString("stable_cached_release", null))
    }
}
