/*
 * Immutable record of a staged archive: its root directory, folder names, document and image
 * entries, and total byte size.
 */
package com.dorsania.khmarkdown

import java.io.File

internal data class StagedWorkspaceArchive(
    val root: File,
    val folders: List<String>,
    val documents: List<WorkspaceArchiveFile>,
    val images: List<WorkspaceArchiveFile>,
    val totalBytes: Long,
)
