/*
 * Immutable holder for a pending device-code sign-in: its codes, verification links, expiry time
 * and polling interval.
 */
package com.dorsania.khmarkdown

internal data class KhmdPendingAuth(
    val deviceCode: String,
    val userCode: String,
    val verificationUri: String,
    val verificationUriComplete: String,
    val expiresAt: Long,
    val intervalSeconds: Int,
)
