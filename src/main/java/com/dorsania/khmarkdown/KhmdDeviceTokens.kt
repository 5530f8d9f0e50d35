/*
 * Value class grouping access and refresh tokens, an expiresIn value, account id, display name,
 * tier and capabilities.
 */
package com.dorsania.khmarkdown

data class KhmdDeviceTokens(
    val accessToken: String,
    val refreshToken: String,
    val expiresIn: Long,
    val accountId: String,
    val displayName: String,
    val tier: String,
    val capabilities: KhmdAccountCapabilities,
)
