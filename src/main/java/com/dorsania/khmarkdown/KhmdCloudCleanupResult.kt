/*
 * Holds a cleanup's cleaned count, reclaimed bytes and storage stats.
 */
package com.dorsania.khmarkdown

data class KhmdCloudCleanupResult(
    val cleanedCount: Int,
    val reclaimedBytes: Long,
    val stats: KhmdCloudStorageStats
)
