/*
 * Exposes update checks and self-update to React Native under the name KhmdSoftwareUpdate.
 * Per-channel timestamps, a cached release payload and a skipped version are stored in one private
 * preferences file under keys prefixed by the channel, and each call first checks the channel
 * against stable or vip-preview. downloadAndInstall downloads an APK over HTTPS and compares its
 * size and SHA-256 with the release map. It then checks the package name, version code and signing
 * certificate against the running app and the metadata, and only after that opens the system
 * installer. Network work runs on one background thread, so a preview check and a download never
 * run at the same time.
 */
package com.dorsania.khmarkdown

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

class KhmdSoftwareUpdateModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

  private val executor = Executors.newSingleThreadExecutor()
  private val preferences by lazy {
    reactApplicationContext.getSharedPreferences("software_updates", Context.MODE_PRIVATE)
  }

  override fun getName(): String = "KhmdSoftwareUpdate"

  @ReactMethod
  fun currentBuild(promise: Promise) {
    try {
      val identity = currentIdentity()
      @Suppress("DEPRECATION")
      val versionCode = BuildConfig.VERSION_CODE.toLong()
      val result = Arguments.createMap().apply {
        // Drops any suffix after the first hyphen, so 1.4.0-beta reports 1.4.0; versionCode is
        // sent as a double because bridge maps have no long type.
        putString("version", BuildConfig.VERSION_NAME.substringBefore('-'))
        putDouble("versionCode", versionCode.toDouble())
        putString("packageName", BuildConfig.APPLICATION_ID)
        putString("channel", "website")
        // Lowercase 64-character hex, the same form that khmdVerifyReleaseIdentity compares.
        putString("signingCertificateSha256", identity.signingCertificateSha256)
      }
      promise.resolve(result)
    } catch (error: Throwable) {
      promise.reject("UPDATE_BUILD_IDENTITY_FAILED", error.message, error)
    }
  }

  @ReactMethod
  fun readCheckState(channel: String, promise: Promise) {
    try {
      val normalized = khmdUpdateChannel(channel)
      val result = Arguments.createMap().apply {
        putDouble("lastAttemptAt", preferences.getLong("${normalized}_last_attempt", 0).toDouble())
        putDouble("lastSuccessfulAt", preferences.getLong("${normalized}_last_success", 0).toDouble())
      }
      promise.resolve(result)
    } catch (error: Throwable) {
      promise.reject("UPDATE_CHECK_STATE_READ_FAILED", error.message, error)
    }
  }

  @ReactMethod
  fun writeCheckState(channel: String, lastAttemptAt: Double, lastSuccessfulAt: Double, promise: Promise) {
    try {
      val normalized = khmdUpdateChannel(channel)
      val now = System.currentTimeMillis()
      // commit writes synchronously and reports failure, which is turned into a rejected promise;
      // out-of-range timestamps are stored as 0.
      val committed = preferences.edit()
        .putLong("${normalized}_last_attempt", khmdNormalizeUpdateCheckTimestamp(lastAttemptAt, now))
        .putLong("${normalized}_last_success", khmdNormalizeUpdateCheckTimestamp(lastSuccessfulAt, now))
        .commit()
      if (!committed) error("无法保存更新检查状态")
      promise.resolve(true)
    } catch (error: Throwable) {
      promise.reject("UPDATE_CHECK_STATE_WRITE_FAILED", error.message, error)
    }
  }

  @ReactMethod
  fun readCachedRelease(channel: String, promise: Promise) {
    try {
      val normalized = khmdUpdateChannel(channel)
      // A missing entry resolves to null, just like a dropped corrupt entry, so callers cannot
      // tell the two cases apart.
      val cached = preferences.getString("${normalized}_cached_release", null)
      if (cached == null) {
        promise.resolve(null)
        return
      }
      try {
        promise.resolve(normalizeCachedRelease(normalized, cached))
      } catch (_: Throwable) {
        // Drop a corrupt or mismatched cache entry instead of failing
        preferences.edit().remove("${normalized}_cached_release").commit()
        promise.resolve(null)
      }
    } catch (error: Throwable) {
      promise.reject("UPDATE_CACHE_READ_FAILED", error.message, error)
    }
  }

  @ReactMethod
  fun writeCachedRelease(channel: String, payload: String?, promise: Promise) {
    try {
      val normalized = khmdUpdateChannel(channel)
      // A null payload clears the entry; any other payload is validated and stored in its reduced
      // form, and a bad payload rejects without touching the stored value.
      val committed = preferences.edit().let { editor ->
        if (payload == null) editor.remove("${normalized}_cached_release")
        else editor.putString("${normalized}_cached_release", normalizeCachedRelease(normalized, payload))
      }.commit()
      if (!committed) error("无法保存更新缓存")
      promise.resolve(true)
    } catch (error: Throwable) {
      promise.reject("UPDATE_CACHE_WRITE_FAILED", error.message, error)
    }
  }

  @ReactMethod
  fun readSkippedVersion(channel: String, promise: Promise) {
    try {
      val normalized = khmdUpdateChannel(channel)
      promise.resolve(
        khmdSkippedVersion(preferences.getString("${normalized}_skipped_version", null)),
      )
    } catch (error: Throwable) {
      // Checks the raw channel because a failed channel check also lands here; for a valid
      // channel, the failure came from a stored value that no longer parses, so that value is
      // removed before rejecting.
      if (channel == "stable" || channel == "vip-preview") {
        preferences.edit().remove("${channel}_skipped_version").commit()
      }
      promise.reject("UPDATE_SKIPPED_VERSION_READ_FAILED", error.message, error)
    }
  }

  @ReactMethod
  fun writeSkippedVersion(channel: String, version: String?, promise: Promise) {
    try {
      val normalized = khmdUpdateChannel(channel)
      val skippedVersion = khmdSkippedVersion(version)
      val committed = preferences.edit().let { editor ->
        if (skippedVersion == null) {
          editor.remove("${normalized}_skipped_version")
        } else {
          editor.putString("${normalized}_skipped_version", skippedVersion)
        }
      }.commit()
      if (!committed) error("无法保存忽略版本")
      promise.resolve(true)
    } catch (error: Throwable) {
      promise.reject("UPDATE_SKIPPED_VERSION_WRITE_FAILED", error.message, error)
    }
  }

  @ReactMethod
  fun fetchPreviewRelease(promise: Promise) {
    executor.execute {
      try {
        promise.resolve(KhmdAccountClient(reactApplicationContext).latestPreviewReleaseJson())
      } catch (error: Throwable) {
        promise.reject("UPDATE_PREVIEW_CHECK_FAILED", error.message, error)
      }
    }
  }

  private fun normalizeCachedRelease(channel: String, payload: String): String {
    // Size is measured in UTF-8 bytes and must be 1 to 65536. Only the release key is written
    // back, so any other top-level fields are dropped. A null release is kept, and a release
    // object must name android and the same channel.
    require(payload.toByteArray(Charsets.UTF_8).size in 1..65536) { "更新缓存大小无效" }
    val root = JSONObject(payload)
    require(root.has("release")) { "更新缓存缺少 release" }
    val release = root.opt("release")
    require(release == JSONObject.NULL || release is JSONObject) { "更新缓存格式无效" }
    if (release is JSONObject) {
      require(release.optString("platform") == "android") { "更新缓存的平台无效" }
      require(release.optString("channel") == channel) { "更新缓存的通道无效" }
    }
    return JSONObject().put("release", release).toString()
  }

  @ReactMethod
  fun downloadAndInstall(release: ReadableMap, promise: Promise) {
    executor.execute {
      // Set before the download starts, so the catch deletes a partial or rejected file as well as
      // a complete one.
      var downloadedFile: File? = null
      try {
        val size = release.getDouble("size").toLong()
        require(size in 1..MAX_APK_BYTES) { "安装包大小无效" }
        val expectedSha256 = khmdNormalizeSha256(release.getString("sha256").orEmpty())
        val expectedIdentity =
          KhmdReleaseIdentity(
            packageName = release.getString("packageName").orEmpty(),
            versionCode = release.getDouble("versionCode").toLong(),
            signingCertificateSha256 =
              khmdNormalizeSha256(release.getString("signingCertificateSha256").orEmpty()),
          )
        // A missing channel counts as stable; vip-preview gets its URL from the account client by
        // version, while stable uses the map's downloadUrl.
        val updateChannel = release.getString("channel") ?: "stable"
        require(updateChannel == "stable" || updateChannel == "vip-preview") {
          "更新通道无效"
        }
        val url =
          if (updateChannel == "vip-preview") {
            KhmdAccountClient(reactApplicationContext)
              .previewDownloadUrl(release.getString("version").orEmpty())
          } else {
            release.getString("downloadUrl").orEmpty()
          }
        // updateDirectory deletes every earlier file in the directory, so only this download's APK
        // remains.
        val directory = updateDirectory()
        val temporary = File(directory, "khMarkdown-${expectedIdentity.versionCode}.apk")
        downloadedFile = temporary
        val actualSha256 = downloadApk(url, temporary, size)
        // The hash is compared before the archive is parsed, so a mismatched file never reaches
        // the package manager.
        require(actualSha256 == expectedSha256) {
          "安装包 SHA-256 校验失败，文件已删除"
        }
        val archiveIdentity = archiveIdentity(temporary)
        // Every identity check runs before launchInstaller, and any failure rejects the promise
        // and deletes the file.
        khmdVerifyReleaseIdentity(currentIdentity(), expectedIdentity, archiveIdentity)
        launchInstaller(temporary)
        promise.resolve(true)
      } catch (error: Throwable) {
        downloadedFile?.delete()
        promise.reject("UPDATE_INSTALL_FAILED", error.message, error)
      }
    }
  }

  private fun updateDirectory(): File {
    val directory = File(reactApplicationContext.cacheDir, "khmd-updates")
    if (!directory.exists() && !directory.mkdirs()) {
      throw IllegalStateException("无法创建更新缓存目录")
    }
    // Remove packages left over from earlier downloads
    directory.listFiles().orEmpty().filter { it.isFile }.forEach { it.delete() }
    return directory
  }

  private fun downloadApk(rawUrl: String, target: File, expectedSize: Long): String {
    // Returns the lowercase hex SHA-256 of the bytes written to target, computed while streaming.
    var url = URL(rawUrl)
    require(url.protocol.equals("https", ignoreCase = true)) {
      "更新下载地址必须使用 HTTPS"
    }
    // Counts hops: values 0 through 4 pass the check, so five redirects are followed and a sixth
    // fails.
    var redirects = 0
    while (true) {
      val connection = url.openConnection() as HttpsURLConnection
      connection.connectTimeout = CONNECT_TIMEOUT_MILLIS
      connection.readTimeout = READ_TIMEOUT_MILLIS
      // Redirects are followed by hand so that each hop can be checked for HTTPS
      connection.instanceFollowRedirects = false
      connection.setRequestProperty("Accept", "application/vnd.android.package-archive")
      connection.setRequestProperty("User-Agent", "khMarkdown-Android/${BuildConfig.VERSION_NAME}")
      try {
        val status = connection.responseCode
        if (status in 300..399) {
          require(redirects < MAX_REDIRECTS) { "更新下载重定向次数过多" }
          val location =
            connection.getHeaderField("Location") ?: throw IllegalStateException("更新下载重定向缺少地址")
          // Resolves a relative Location against the current URL before the HTTPS check runs.
          url = URL(url, location)
          require(url.protocol.equals("https", ignoreCase = true)) {
            "更新下载不能降级到非 HTTPS 地址"
          }
          redirects += 1
          // continue still runs the finally block, so each redirect's connection is closed before
          // the next one opens.
          continue
        }
        require(status == HttpURLConnection.HTTP_OK) {
          "下载安装包失败（HTTP $status）"
        }
        val declaredSize = connection.contentLengthLong
        // A length of -1 means the server sent none and is accepted; the byte count below is
        // checked anyway.
        require(declaredSize <= 0 || declaredSize == expectedSize) {
          "安装包服务器大小与发布信息不一致"
        }
        val digest = MessageDigest.getInstance("SHA-256")
        connection.inputStream.use { input ->
          target.outputStream().use { output ->
            val buffer = ByteArray(65536)
            var total = 0L
            while (true) {
              val read = input.read(buffer)
              if (read < 0) break
              total += read.toLong()
              // Checked per chunk, so an oversized body stops at the first chunk past the expected
              // size instead of filling storage.
              require(total <= MAX_APK_BYTES && total <= expectedSize) {
                "安装包超过发布信息声明的大小"
              }
              digest.update(buffer, 0, read)
              output.write(buffer, 0, read)
            }
            // Forces the written bytes to storage before the file is handed to the package parser
            // and the installer.
            output.fd.sync()
            // Catches a short body, which the per-chunk check cannot detect.
            require(total == expectedSize) { "安装包下载不完整" }
          }
        }
        // Two hex digits per byte gives 64 characters, matching the form produced by
        // khmdNormalizeSha256.
        return digest.digest().joinToString("") { byte -> "%02x".format(byte) }
      } finally {
        connection.disconnect()
      }
    }
  }

  /**
   * Reads the running app's own package info with the signing flag that suits this API level.
   */
  private fun currentIdentity(): KhmdReleaseIdentity {
    val flags =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        PackageManager.GET_SIGNING_CERTIFICATES
      } else {
        @Suppress("DEPRECATION")
        PackageManager.GET_SIGNATURES
      }
    val information =
      reactApplicationContext.packageManager.getPackageInfo(
        BuildConfig.APPLICATION_ID,
        flags,
      )
    return identity(information)
  }

  private fun archiveIdentity(file: File): KhmdReleaseIdentity {
    val flags =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        PackageManager.GET_SIGNING_CERTIFICATES
      } else {
        @Suppress("DEPRECATION")
        PackageManager.GET_SIGNATURES
      }
    // getPackageArchiveInfo returns null for a file it cannot parse, which is reported as an
    // invalid APK.
    val information =
      reactApplicationContext.packageManager.getPackageArchiveInfo(file.absolutePath, flags)
        ?: throw IllegalArgumentException("下载的文件不是有效 APK")
    return identity(information)
  }

  /**
   * On API 28 and later, a multi-signer APK uses its content signers and any other APK uses its
   * certificate history; the first certificate in that array is hashed. Older levels read the
   * deprecated signatures array.
   */
  @Suppress("DEPRECATION")
  private fun identity(information: PackageInfo): KhmdReleaseIdentity {
    val signatures =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val signingInfo = information.signingInfo ?: throw IllegalArgumentException("APK 缺少签名信息")
        if (signingInfo.hasMultipleSigners()) signingInfo.apkContentsSigners
        else signingInfo.signingCertificateHistory
      } else {
        information.signatures
      }
    val certificate = signatures?.firstOrNull() ?: throw IllegalArgumentException("APK 缺少签名证书")
    val fingerprint =
      MessageDigest.getInstance("SHA-256").digest(certificate.toByteArray()).joinToString("") {
        byte -> "%02x".format(byte)
      }
    val versionCode =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        information.longVersionCode
      } else {
        information.versionCode.toLong()
      }
    return KhmdReleaseIdentity(information.packageName, versionCode, fingerprint)
  }

  /**
   * Shares the APK through the app's FileProvider with a read grant; NEW_TASK is required because
   * the activity is started from the application context.
   */
  private fun launchInstaller(apk: File) {
    val uri =
      FileProvider.getUriForFile(reactApplicationContext, "${BuildConfig.APPLICATION_ID}.fileprovider", apk)
    val intent =
      Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, "application/vnd.android.package-archive")
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }
    // Checked before starting, so a device with no installer gets this error instead of
    // ActivityNotFoundException.
    require(intent.resolveActivity(reactApplicationContext.packageManager) != null) {
      "系统中没有可用的安装程序"
    }
    reactApplicationContext.startActivity(intent)
  }

  companion object {
    private const val CONNECT_TIMEOUT_MILLIS = 12_000
    private const val READ_TIMEOUT_MILLIS = 30_000
    private const val MAX_REDIRECTS = 5
    private const val MAX_APK_BYTES = 300L * 1024L * 1024L
  }
}

/**
 * Trims and lowercases, then requires exactly 64 hex digits, so an uppercase hash in the metadata
 * compares equal to the computed lowercase one.
 */
internal fun khmdNormalizeSha256(value: String): String {
    val normalized = value.trim().lowercase(Locale.ROOT)
    require(normalized.matches(Regex("^[a-f0-9]{64}$"))) {
        "SHA-256 格式无效"
    }
    return normalized
}

/**
 * Returns 0 for NaN, infinity, zero, negatives or anything more than five minutes ahead of now;
 * with now at 1,000,000, a value of 1,200,000 is kept and 1,400,000 becomes 0. Fractions are
 * truncated.
 */
internal fun khmdNormalizeUpdateCheckTimestamp(value: Double, now: Long): Long =
    if (!value.isFinite() || value <= 0.0 || value > now + 300_000L) 0L
    else value.toLong()

/**
 * Only the two exact channel names pass; anything else, including a different case, throws.
 */
internal fun khmdUpdateChannel(value: String): String = when (value) {
    "stable", "vip-preview" -> value
    else -> throw IllegalArgumentException(
        "更新通道无效".toString(),
    )
}

/**
 * Null stays null; any other value is trimmed and must have three numeric parts with an optional -
 * or + suffix, so 1.2.3-beta.1 passes and 1.2 throws.
 */
internal fun khmdSkippedVersion(value: String?): String? {
    val version = value?.trim() ?: return null
    require(version.matches(Regex("^\\d+\\.\\d+\\.\\d+(?:[-+][0-9A-Za-z.-]+)?$"))) {
        "忽略版本号无效"
    }
    return version
}

/**
 * The metadata and the downloaded archive must both match the running app's package and
 * certificate, and the version code must rise. With the app at 40, an expected 41 and an archive
 * 41 pass, while an expected 40 or an archive 42 fail.
 */
internal fun khmdVerifyReleaseIdentity(
    current: KhmdReleaseIdentity,
    expected: KhmdReleaseIdentity,
    archive: KhmdReleaseIdentity,
) {
    require(expected.packageName == current.packageName) {
        "更新包与当前应用不是同一个安装通道"
    }
    require(archive.packageName == expected.packageName) {
        "下载的 APK 包名不匹配"
    }
    require(expected.versionCode > current.versionCode) {
        "下载的版本不高于当前版本"
    }
    require(archive.versionCode == expected.versionCode) {
        "下载的 APK 版本号不匹配"
    }
    require(expected.signingCertificateSha256 == current.signingCertificateSha256) {
        "更新元数据的签名证书与当前应用不一致"
    }
    require(archive.signingCertificateSha256 == current.signingCertificateSha256) {
        "下载的 APK 签名证书与当前应用不一致"
    }
}
