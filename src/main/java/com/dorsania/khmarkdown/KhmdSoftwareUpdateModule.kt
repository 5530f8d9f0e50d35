package com.dorsania.khmarkdown

import java.util.Locale

internal fun khmdNormalizeSha256(value: String): String {
    val normalized = value.trim().lowercase(Locale.ROOT)
    require(normalized.matches(Regex("^[a-f0-9]{64}$"))) {
        "SHA-256 格式无效"
    }
    return normalized
}

/**
 * Non-finite, non-positive, or more than five minutes after now all become 0.
 */
internal fun khmdNormalizeUpdateCheckTimestamp(value: Double, now: Long): Long =
    if (!value.isFinite() || value <= 0.0 || value > now + 300_000L) 0L
    else value.toLong()

internal fun khmdUpdateChannel(value: String): String = when (value) {
    "stable", "vip-preview" -> value
    else -> throw IllegalArgumentException(
        "更新通道无效".toString(),
    )
}

internal fun khmdSkippedVersion(value: String?): String? {
    val version = value?.trim() ?: return null
    // Accepts "1.2.3" or "1.2.3-beta.1"; null passes through as null.
    require(version.matches(Regex("^\\d+\\.\\d+\\.\\d+(?:[-+][0-9A-Za-z.-]+)?$"))) {
        "忽略版本号无效"
    }
    return version
}

/**
 * Metadata and APK must share the running app's package and signing certificate, and one version
 * code strictly above the current one.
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
