/*
 * Holds a revision number together with a list of stale snapshot file names.
 */
package com.dorsania.khmarkdown

internal data class LocalChangeResult(
  val revision: Long,
  val staleSnapshotFiles: List<String>,
)
