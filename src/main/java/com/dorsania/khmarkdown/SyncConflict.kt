/*
 * Immutable record of one sync conflict between a local file and an optional remote copy, with
 * titles, kind, status and revision.
 */
package com.dorsania.khmarkdown

data class SyncConflict(
    val conflictId: String,
    val objectId: String,
    val localFileName: String,
    val remoteCopyFileName: String?,
    val remoteRevisionId: String,
    val kind: String,
    val status: String,
    val createdAt: Long,
    val localTitle: String,
    val remoteTitle: String?,
    val layoutVersion: Int = 1,
    val localBackupObjectId: String? = null,
    val backupRevisionId: String? = null,
    val backupStatus: String = "none",
)
