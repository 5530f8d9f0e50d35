/*
 * Sync queue counts by state, with the last error; conflicts defaults to zero.
 */
package com.dorsania.khmarkdown

internal data class SyncQueueSummary(
    val queued: Int,
    val retrying: Int,
    val blocked: Int,
    val lastError: String?,
    val conflicts: Int = 0,
)
