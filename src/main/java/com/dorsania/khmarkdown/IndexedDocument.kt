/*
 * Immutable index entry for one stored document; objectId defaults to the value
 * objectIdFromFileName computes from fileName, and the revision, hash and path fields start empty.
 */
package com.dorsania.khmarkdown

data class IndexedDocument(
    val fileName: String,
    val derivedTitle: String,
    val titleOverride: String?,
    val updatedAt: Long,
    val size: Long,
    val deletedAt: Long?,
    val objectId: String = objectIdFromFileName(fileName),
    val localRevision: Long = 0L,
    val contentHash: String? = null,
    val remoteRevisionId: String? = null,
    val logicalPath: String? = null,
) {
    /**
     * A non-null titleOverride wins; otherwise derivedTitle is returned, re-evaluated on each
     * read.
     */
    val displayTitle: String get() = titleOverride ?: derivedTitle
}
