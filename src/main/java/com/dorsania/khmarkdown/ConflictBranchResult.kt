/*
 * Immutable pair of a SyncConflict and a Boolean created flag.
 */
package com.dorsania.khmarkdown

data class ConflictBranchResult(val conflict: SyncConflict, val created: Boolean)
