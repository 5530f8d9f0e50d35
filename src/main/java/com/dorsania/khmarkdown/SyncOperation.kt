/*
 * Describes one sync operation on an object, with its base revision, local snapshot, content hash
 * and attempt count.
 */
package com.dorsania.khmarkdown

data class SyncOperation(
    val operationId: String,
    val objectId: String,
    val fileName: String,
    val type: String,
    val baseRevisionId: String?,
    val localSnapshotId: String?,
    val localRevision: Long,
    val contentHash: String?,
    val snapshotFile: String?,
    val attemptCount: Int,
    val objectKind: String = "document",
    val mimeType: String? = null,
)
