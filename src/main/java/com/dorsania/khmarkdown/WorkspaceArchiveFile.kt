/*
 * Pairs a source file with its kind and logical archive path.
 */
package com.dorsania.khmarkdown

import java.io.File

internal data class WorkspaceArchiveFile(
    val kind: String,
    val logicalPath: String,
    val source: File,
)
