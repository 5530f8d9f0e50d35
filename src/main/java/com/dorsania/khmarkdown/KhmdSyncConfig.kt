package com.dorsania.khmarkdown

/**
 * Sync configuration: control-plane and relay credentials, account details,
 * and the vault identifier and key.
 */
data class KhmdSyncConfig(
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
    val vaultId: String,
    val vaultKey: ByteArray,
    val capabilities: KhmdAccountCapabilities = KhmdAccountCapabilities.legacy(),
)
