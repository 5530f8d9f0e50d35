/*
 * Immutable record of cloud storage use, pending uploads and cleanup totals, with an update time.
 */
package com.dorsania.khmarkdown

data class KhmdCloudStorageStats(
    val usedBytes: Long,
    val quotaBytes: Long,
    val objectCount: Int,
    val tombstoneCount: Int,
    val pendingUploadCount: Int,
    val pendingUploadBytes: Long,
    val cleanupCount: Int,
    val cleanupBytes: Long,
    val updatedAt: Long,
)
