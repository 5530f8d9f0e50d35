/*
 * Groups a shared item's id, subject, text and files with a directory.
 */
package com.dorsania.khmarkdown

import java.io.File

internal data class PendingSharedItem(
  val id: String,
  val subject: String,
  val text: String,
  val files: List<PendingSharedFile>,
  val directory: File,
)
