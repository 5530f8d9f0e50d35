/*
 * Identifies a release build by package name, version code and signing certificate SHA-256.
 */
package com.dorsania.khmarkdown

data class KhmdReleaseIdentity(
    val packageName: String,
    val versionCode: Long,
    val signingCertificateSha256: String,
)
