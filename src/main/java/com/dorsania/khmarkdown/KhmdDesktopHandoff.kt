/*
 * Value class holding an object id, update and expiry times, and asset object ids, empty by
 * default.
 */
package com.dorsania.khmarkdown

data class KhmdDesktopHandoff(
    val objectId: String,
    val updatedAt: Long,
    val expiresAt: Long,
    val assetObjectIds: List<String> = emptyList()
)
