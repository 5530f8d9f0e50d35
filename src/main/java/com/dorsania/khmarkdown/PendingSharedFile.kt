/*
 * Describes one shared file on disk with its MIME type and a display name.
 */
package com.dorsania.khmarkdown

import java.io.File

internal data class PendingSharedFile(
  val file: File,
  val mimeType: String,
  val displayName: String,
)
