/*
 * Immutable per-asset sync record holding path, object id, MIME type, size, optional hash and
 * remote revision, local revision, and timestamps.
 */
package com.dorsania.khmarkdown

data class SyncAsset(
    val path: String,
    val objectId: String,
    val mimeType: String,
    val byteSize: Long,
    val contentHash: String?,
    val remoteRevisionId: String?,
    val localRevision: Long,
    val deletedAt: Long?,
    val updatedAt: Long,
)
