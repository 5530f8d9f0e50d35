/*
 * Archive counts of documents, images, folders and bytes, plus conflicts, which default to zero.
 */
package com.dorsania.khmarkdown

internal data class WorkspaceArchiveStats(
    val documents: Int,
    val images: Int,
    val folders: Int,
    val totalBytes: Long,
    val conflicts: Int = 0,
)
