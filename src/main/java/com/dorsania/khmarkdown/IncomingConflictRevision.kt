/*
 * Immutable revision record: object id, revision id and operation are required, while content,
 * hash, title and path default to null.
 */
package com.dorsania.khmarkdown

data class IncomingConflictRevision(
    val objectId: String,
    val revisionId: String,
    val operation: String,
    val content: String? = null,
    val contentHash: String? = null,
    val displayTitle: String? = null,
    val logicalPath: String? = null,
)
