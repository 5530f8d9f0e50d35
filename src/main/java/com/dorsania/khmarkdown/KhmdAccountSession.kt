package com.dorsania.khmarkdown

/**
 * Capabilities default to KhmdAccountCapabilities.legacy() when omitted; vaultId is the only
 * nullable field.
 */
data class KhmdAccountSession(
    val controlPlaneUrl: String,
    val accessToken: String,
    val refreshToken: String,
    val accessExpiresAt: Long,
    val relayUrl: String,
    val relayToken: String,
    val tokenExpiresAt: Long,
    val accountId: String,
    val displayName: String,
    val tier: String,
    val deviceId: String,
    val vaultId: String?,
    val capabilities: KhmdAccountCapabilities = KhmdAccountCapabilities.legacy(),
)
