/*
 * Data class holding account and vault ids, vault key bytes and a creation time.
 */
package com.dorsania.khmarkdown

data class KhmdOfflineRecoveryMaterial(
    val accountId: String,
    val vaultId: String,
    val vaultKey: ByteArray,
    val createdAt: Long
)
