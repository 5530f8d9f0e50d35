/*
 * Holds a sync conflict with local and nullable remote content, sizes and truncation flags.
 */
package com.dorsania.khmarkdown

internal data class SyncConflictDetail(
    val conflict: SyncConflict,
    val localContent: String,
    val remoteContent: String?,
    val localBytes: Long,
    val remoteBytes: Long?,
    val localTruncated: Boolean,
    val remoteTruncated: Boolean,
)
