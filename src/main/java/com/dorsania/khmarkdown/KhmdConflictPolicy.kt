/*
 * Pure rules for classifying sync conflicts and for turning a bulk resolution mode into a
 * per-conflict strategy. Byte comparisons check length first and then SHA-256 digests.
 */
package com.dorsania.khmarkdown

import java.security.MessageDigest

object KhmdConflictPolicy {
    val BULK_MODES = setOf("smart", "all_remote", "all_both", "all_local")

    enum class ConflictClass { IDENTICAL, DIFFERENT, REMOTE_DELETE }

    fun isIdenticalToLocal(
        operation: String,
        remoteContent: String?,
        remoteTitle: String?,
        remotePath: String?,
        localBytes: ByteArray?,
        localTitle: String?,
        localPath: String?,
    ): Boolean {
        // Only a remote put with content, against existing local bytes, can count as identical.
        if (operation != "put" || remoteContent == null || localBytes == null) return false
        val remoteBytes = remoteContent.toByteArray()
        // Titles and paths count as different only when both sides are known; a null on either
        // side is ignored.
        return localBytes.size == remoteBytes.size &&
            localBytes.digest().contentEquals(remoteBytes.digest()) &&
            (remoteTitle == null || localTitle == null || remoteTitle == localTitle) &&
            (remotePath == null || localPath == null || remotePath == localPath)
    }

    /**
     * all_both falls back to keep_local for a REMOTE_DELETE, while all_remote yields use_remote
     * for every class, deletes included.
     */
    fun strategyFor(mode: String, conflictClass: ConflictClass): String {
        require(mode in BULK_MODES) { "非法一键处理方式" }
        return when (mode) {
            "smart" -> when (conflictClass) {
                ConflictClass.IDENTICAL -> "use_remote"
                ConflictClass.DIFFERENT -> "keep_both"
                ConflictClass.REMOTE_DELETE -> "keep_local"
            }
            "all_remote" -> "use_remote"
            "all_both" -> if (conflictClass == ConflictClass.REMOTE_DELETE) "keep_local" else "keep_both"
            else -> "keep_local"
        }
    }

    /**
     * Two nulls compare as different, as does a null against any bytes.
     */
    fun sameBytes(first: ByteArray?, second: ByteArray?): Boolean =
        first != null && second != null && first.size == second.size && first.digest().contentEquals(second.digest())

    private fun ByteArray.digest(): ByteArray = MessageDigest.getInstance("SHA-256").digest(this)
}
