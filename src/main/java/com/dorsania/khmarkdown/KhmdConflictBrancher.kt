/*
 * Splits a document in two when a remote put or delete meets local edits. The local text is copied
 * to a new document and to a revision snapshot; it comes from the draft if one exists and from the
 * saved file otherwise. The original file then takes the remote text or is moved to trash.
 * KhmdDatabase.createBranchedSyncConflict records the backup, its queued upload and the conflict
 * in one transaction. Every document path passes safeFile, the snapshot path passes
 * safeRevisionFile, and every write goes through writeAtomically.
 */
package com.dorsania.khmarkdown

import android.util.AtomicFile
import java.io.File
import java.security.MessageDigest
import java.util.UUID

internal class KhmdConflictBrancher(private val storageRoot: File, private val database: KhmdDatabase, private val now: () -> Long = { System.currentTimeMillis() }) {
    // Each access builds a new File and calls mkdirs, so the directory exists before anything is
    // written into it.
    private val documentsDir get() = File(storageRoot, "documents").apply { mkdirs() }
    private val draftsDir get() = File(storageRoot, "drafts").apply { mkdirs() }
    private val trashDir get() = File(storageRoot, "trash").apply { mkdirs() }
    private val revisionsDir get() = File(storageRoot, "revisions").apply { mkdirs() }

    fun branch(remote: IncomingConflictRevision): ConflictBranchResult {
        require(remote.operation == "put" || remote.operation == "delete") { "非法云端冲突类型" }
        // Replaying the same remote revision returns the conflict that is already open, with
        // false, and touches no files.
        database.findOpenSyncConflict(remote.objectId, remote.revisionId)?.let { return ConflictBranchResult(it, false) }
        val localFileName = "doc-${remote.objectId}.md"
        val canonical = safeFile(documentsDir, localFileName)
        val draft = safeFile(draftsDir, localFileName)
        // An unsaved draft wins over the saved file, so the backup keeps the newest local text.
        val localSource = if (draft.isFile) draft else canonical
        require(localSource.isFile) { "本地冲突版本已丢失" }
        require(localSource.length() <= MAX_DOCUMENT_BYTES) { "本地冲突版本超过 5 MB" }
        val localContent = localSource.readText()
        // The backup name doc-<uuid>.md passes SAFE_NAME because a random UUID string is 36 hex
        // digits and dashes.
        val localObjectId = UUID.randomUUID().toString()
        val localLogicalPath = "doc-$localObjectId.md"
        writeAtomically(safeFile(documentsDir, localLogicalPath), localContent)
        val localRevisionId = UUID.randomUUID().toString()
        val revisionName = "rev-$localRevisionId.md"
        writeAtomically(safeRevisionFile(revisionName), localContent)
        val timestamp = now()
        val originalDisplayTitle = database.findByObjectId(remote.objectId)?.displayTitle ?: localContent.titleOf()
        // For a put, the original file takes the remote text and any trashed file of the same name
        // is removed. For a delete, the original is copied to trash first and only then deleted.
        if (remote.operation == "put") {
            val content = checkNotNull(remote.content) { "云端文档内容缺失" }
            writeAtomically(canonical, content)
            safeFile(trashDir, localFileName).delete()
        } else if (canonical.isFile) {
            val trash = safeFile(trashDir, localFileName)
            writeAtomically(trash, canonical.readText())
            check(canonical.delete()) { "无法归档被云端删除的原文档" }
        }
        val conflict = try {
            database.createBranchedSyncConflict(
                remote.objectId,
                localFileName,
                IndexedDocument(
                    localLogicalPath,
                    localContent.titleOf(),
                    "$originalDisplayTitle · 本地冲突安全副本",
                    timestamp,
                    safeFile(documentsDir, localLogicalPath).length(),
                    null,
                    localObjectId,
                    0L,
                    localContent.sha256(),
                    null,
                ),
                remote.revisionId,
                if (remote.operation == "put") "remote_put" else "remote_delete",
                remote.displayTitle ?: remote.content?.titleOf(),
                remote.logicalPath,
                remote.content?.toByteArray()?.size?.toLong() ?: 0L,
                remote.contentHash,
                localRevisionId,
                revisionName,
                timestamp,
            )
        } catch (error: Throwable) {
            // Puts the local text back into the original file before rethrowing, so a failed index
            // step leaves neither the remote text nor a missing file in its place.
            writeAtomically(canonical, localContent)
            throw error
        }
        // The draft is removed only after the index transaction has committed, so a failure leaves
        // it in place for the next attempt.
        draft.delete()
        // true marks a newly created branch; false marks a replay.
        return ConflictBranchResult(conflict, true)
    }

    private fun safeFile(parent: File, name: String): File {
        // A name must be doc- plus 36 hex or dash characters plus .md. The check on the canonical
        // parent then rejects any name that resolves outside the directory.
        require(SAFE_NAME.matches(name)) { "非法冲突文档名称" }
        val root = parent.canonicalFile
        val file = File(root, name).canonicalFile
        require(file.parentFile == root) { "非法冲突文档路径" }
        return file
    }

    private fun safeRevisionFile(name: String): File {
        require(SAFE_REVISION_NAME.matches(name)) { "非法修订快照名称" }
        val root = revisionsDir.canonicalFile
        val file = File(root, name).canonicalFile
        require(file.parentFile == root) { "非法修订快照路径" }
        return file
    }

    private fun writeAtomically(file: File, content: String) {
        val bytes = content.toByteArray()
        require(bytes.size <= MAX_DOCUMENT_BYTES) { "单篇文档不能超过 5 MB" }
        file.parentFile?.mkdirs()
        val atomicFile = AtomicFile(file)
        val stream = atomicFile.startWrite()
        try {
            stream.write(bytes)
            stream.flush()
            // fd.sync pushes the bytes to disk before finishWrite replaces the target. failWrite
            // discards the partial file on any error.
            stream.fd.sync()
            atomicFile.finishWrite(stream)
        } catch (error: Throwable) {
            atomicFile.failWrite(stream)
            throw error
        }
    }

    // Example: a blank line, an image line and then "## Notes  " yields Notes. The image line is
    // skipped, and up to six leading # plus whitespace are stripped. A blank result falls back to
    // the default title.
    private fun String.titleOf(): String = lineSequence().map(String::trim).firstOrNull { it.isNotBlank() && !it.startsWith("![") }.orEmpty().replace(Regex("^#{1,6}\\s+"), "").trim().ifBlank { "未命名文档" }
    private fun String.sha256(): String = MessageDigest.getInstance("SHA-256").digest(toByteArray()).joinToString("") { "%02x".format(it) }

    companion object {
        /**
         * 5 * 1024 * 1024 = 5,242,880 bytes, checked both on the local source and on every write.
         */
        private const val MAX_DOCUMENT_BYTES = 5 * 1024 * 1024L
        private val SAFE_NAME = Regex("^doc-[0-9a-fA-F-]{36}\\.md$")
        private val SAFE_REVISION_NAME = Regex("^rev-[0-9a-fA-F-]{36}\\.md$")
    }
}
