/*
 * Resolves open sync conflicts between a local Markdown document and its cloud counterpart, one at
 * a time or in bulk. Conflicts come from the database; classify compares the local bytes (draft,
 * then published, then trash) with the remote copy, and plan and resolveAll use that class to pick
 * a strategy for each conflict. resolve dispatches on layoutVersion: version 2 and above use the
 * branched handlers, and older layouts use keepLocal and useRemote. Those handlers move text
 * between documents, drafts and trash and record changes with revision snapshots. Every document
 * path is built through safeFile or safeRevisionFile, and every write goes through
 * writeAtomically, which caps text at 5 MB.
 */
package com.dorsania.khmarkdown

import android.util.AtomicFile
import com.dorsania.khmarkdown.KhmdConflictPolicy.ConflictClass
import java.io.File
import java.security.MessageDigest
import java.util.UUID

internal class KhmdConflictResolver(
    private val storageRoot: File,
    private val database: KhmdDatabase,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    // Each of these getters builds the path anew and creates the directory on every access, so
    // callers never meet a missing folder.
    private val documentsDir: File get() = File(storageRoot, "documents").also { it.mkdirs() }
    private val draftsDir: File get() = File(storageRoot, "drafts").also { it.mkdirs() }
    private val trashDir: File get() = File(storageRoot, "trash").also { it.mkdirs() }
    private val revisionsDir: File get() = File(storageRoot, "revisions").also { it.mkdirs() }

    // Counts per conflict class, so a bulk run can be previewed before resolveAll changes
    // anything.
    data class BulkPlan(val identical: Int, val different: Int, val remoteDeletes: Int)

    // failed always equals errors.size, and each error line pairs the document title with the
    // failure message.
    data class BulkResult(val resolved: Int, val failed: Int, val errors: List<String>)

    fun list(): List<SyncConflict> = database.listOpenSyncConflicts()

    // Returns REMOTE_DELETE from kind alone. Otherwise the local side is the first of drafts,
    // documents and trash holding a file of at most 5 MB, and the remote side is the copy in
    // documents under the same limit. A missing or oversized file on either side reaches sameBytes
    // as null.
    fun classify(conflict: SyncConflict): ConflictClass {
        if (conflict.kind == "remote_delete") return ConflictClass.REMOTE_DELETE
        val local = listOf(
            safeFile(draftsDir, conflict.localFileName),
            safeFile(documentsDir, conflict.localFileName),
            safeFile(trashDir, conflict.localFileName),
        ).firstOrNull { it.isFile && it.length() <= MAX_DOCUMENT_BYTES }
        val remote = conflict.remoteCopyFileName?.let { safeFile(documentsDir, it) }
            ?.takeIf { it.isFile && it.length() <= MAX_DOCUMENT_BYTES }
        return if (KhmdConflictPolicy.sameBytes(local?.readBytes(), remote?.readBytes()))
            ConflictClass.IDENTICAL
        else ConflictClass.DIFFERENT
    }

    fun plan(): BulkPlan {
        // A conflict whose classification throws, for example on a name that safeFile rejects, is
        // counted as DIFFERENT instead of aborting the whole plan.
        val classes = list().map { runCatching { classify(it) }.getOrDefault(ConflictClass.DIFFERENT) }
        return BulkPlan(
            identical = classes.count { it == ConflictClass.IDENTICAL },
            different = classes.count { it == ConflictClass.DIFFERENT },
            remoteDeletes = classes.count { it == ConflictClass.REMOTE_DELETE },
        )
    }

    // Reads the open conflicts once, then resolves each with the strategy KhmdConflictPolicy picks
    // for this mode and its class. A failing conflict is recorded and the loop moves on, so one
    // bad entry does not stop the rest, and conflicts already handled stay resolved.
    fun resolveAll(mode: String): BulkResult {
        // The mode is checked before any conflict is touched, so an unknown mode changes nothing.
        if (!KhmdConflictPolicy.BULK_MODES.contains(mode)) throw IllegalArgumentException("非法一键处理方式")
        var resolved = 0
        val errors = mutableListOf<String>()
        list().forEach { conflict ->
            try {
                val cls = classify(conflict)
                resolve(conflict.conflictId, KhmdConflictPolicy.strategyFor(mode, cls))
                resolved++
            } catch (error: Throwable) {
                errors += "${conflict.localTitle}：${error.message ?: "处理失败"}"
            }
        }
        return BulkResult(resolved, errors.size, errors)
    }

    // Builds a preview of both sides for display. Unlike classify, the local side is looked up
    // only in documents and drafts, and the draft wins when both exist.
    fun read(conflictId: String): SyncConflictDetail {
        requireUuid(conflictId)
        val conflict = database.findOpenSyncConflict(conflictId)
            ?: throw IllegalStateException("冲突已处理或不存在")
        var local = safeFile(documentsDir, conflict.localFileName)
        val draft = safeFile(draftsDir, conflict.localFileName)
        if (draft.isFile) local = draft
        if (!local.isFile) {
            throw IllegalArgumentException("本地冲突版本已丢失")
        }
        if (local.length() > MAX_DOCUMENT_BYTES) throw IllegalArgumentException("本地冲突版本超过 5 MB")
        val localContent = local.readText(Charsets.UTF_8)
        val remoteFile = conflict.remoteCopyFileName?.let { safeFile(documentsDir, it) }
        // A remote_put conflict must still have its cloud copy; for other kinds the copy is
        // optional, and remoteContent stays null when it is absent.
        if (conflict.kind == "remote_put") {
            if (remoteFile == null || !remoteFile.isFile) {
                throw IllegalArgumentException("云端冲突副本已丢失")
            }
            if (remoteFile.length() > MAX_DOCUMENT_BYTES) {
                throw IllegalArgumentException("云端冲突版本超过 5 MB")
            }
        }
        val remoteContent = remoteFile?.takeIf { it.isFile }?.readText(Charsets.UTF_8)
        val localPreview = preview(localContent)
        val remotePreview = remoteContent?.let(::preview)
        // The byte counts come from the files, while the previews are cut by characters, so a
        // truncated preview still reports the full size.
        return SyncConflictDetail(
            conflict = conflict,
            localContent = localPreview.first,
            remoteContent = remotePreview?.first,
            localBytes = local.length(),
            remoteBytes = remoteFile?.takeIf { it.isFile }?.length(),
            localTruncated = localPreview.second,
            remoteTruncated = remotePreview?.second == true,
        )
    }

    // The checks run in a fixed order: id format, strategy name, that the conflict is still open,
    // then that keep_both is used only with remote_put.
    fun resolve(conflictId: String, strategy: String) {
        requireUuid(conflictId)
        if (strategy !in setOf("keep_local", "use_remote", "keep_both")) {
            throw IllegalArgumentException("非法冲突处理方式")
        }
        val conflict = database.findOpenSyncConflict(conflictId)
            ?: throw IllegalStateException("冲突已处理或不存在")
        if (strategy == "keep_both" && conflict.kind != "remote_put") {
            throw IllegalArgumentException("云端删除冲突不能保留两个正文版本")
        }
        // Under layoutVersion 2 and above, keep_both only closes the record and touches no files.
        if (conflict.layoutVersion >= 2) {
            when (strategy) {
                "use_remote" -> useRemoteBranched(conflict)
                "keep_both" -> database.markSyncConflictResolved(conflict.conflictId, "kept_both")
                else -> keepLocalBranched(conflict)
            }
            return
        }
        when (strategy) {
            "use_remote" -> useRemote(conflict)
            "keep_both" -> keepLocal(conflict, keepRemoteCopy = true)
            else -> keepLocal(conflict, keepRemoteCopy = false)
        }
    }

    // Copies the freshest local text (draft, then published, then trash) into documents as
    // doc-<objectId>.md, indexes it, and records a put change with a new snapshot. It then closes
    // the conflict as kept_local and drops the draft. With no local file left, the conflict is
    // closed as used_remote instead, since there is nothing to keep.
    private fun keepLocalBranched(conflict: SyncConflict) {
        val timestamp = now()
        val published = safeFile(documentsDir, conflict.localFileName)
        val draft = safeFile(draftsDir, conflict.localFileName)
        val source = listOf(draft, published, safeFile(trashDir, conflict.localFileName)).firstOrNull { it.isFile }
            ?: run {
                database.markSyncConflictResolved(conflict.conflictId, "used_remote")
                return
            }
        val content = source.readText(Charsets.UTF_8)
        // objectId must yield a name that matches SAFE_NAME, otherwise safeFile throws before
        // anything is written.
        val branchName = "doc-${conflict.objectId}.md"
        val branch = safeFile(documentsDir, branchName)
        writeAtomically(branch, content)
        // Removing same-named files from trash and drafts stops them from shadowing the new branch
        // in lookups that prefer drafts, such as classify and read.
        safeFile(trashDir, branchName).delete()
        safeFile(draftsDir, branchName).delete()
        val baseHash = sha256(content)
        database.prepareBranchedKeepLocalConflict(conflict.conflictId, titleOf(content), branch.length(), baseHash, timestamp)
        val snapshot = createSnapshot(content)
        // The stale snapshot names returned by the database are deleted from disk only after the
        // change is recorded.
        val stale = database.recordLocalChange(
            branchName, "put", baseHash, snapshot.first, snapshot.second, timestamp,
        ).staleSnapshotFiles
        removeStaleSnapshots(stale)
        database.markSyncConflictResolved(conflict.conflictId, "kept_local")
        draft.delete()
    }

    // Closes the conflict before moving any files. It then trashes the local copy and, if the copy
    // is still indexed, records a delete change with a fresh snapshot id and no snapshot file.
    private fun useRemoteBranched(conflict: SyncConflict) {
        val timestamp = now()
        database.markSyncConflictResolved(conflict.conflictId, "used_remote")
        moveConflictCopyToTrash(conflict.localFileName, timestamp)
        // The copy is an object of its own in the cloud, so its move to the trash syncs as a delete.
        if (database.find(conflict.localFileName) != null) removeStaleSnapshots(database.recordLocalChange(
            conflict.localFileName, "delete", null, UUID.randomUUID().toString(), null, timestamp,
        ).staleSnapshotFiles)
    }

    // The draft, when present, wins over the published file and is written back into documents, so
    // the kept text is the last one edited. With keepRemoteCopy the cloud copy is also recorded as
    // a put; without it, the copy is moved to trash after the conflict is closed.
    private fun keepLocal(conflict: SyncConflict, keepRemoteCopy: Boolean) {
        val timestamp = now()
        val local = safeFile(documentsDir, conflict.localFileName)
        val draft = safeFile(draftsDir, conflict.localFileName)
        val content = when {
            draft.isFile -> draft.readText(Charsets.UTF_8)
            local.isFile -> local.readText(Charsets.UTF_8)
            else -> throw IllegalStateException("本地冲突版本已丢失")
        }
        writeAtomically(local, content)
        val snapshot = createSnapshot(content)
        // The recorded changes below use the file names returned by prepareKeepLocalConflict, not
        // those of the conflict passed in.
        val original = database.prepareKeepLocalConflict(conflict.conflictId, timestamp)
        val stale = database.recordLocalChange(
            original.localFileName, "put", sha256(content), snapshot.first, snapshot.second, timestamp,
        ).staleSnapshotFiles
        removeStaleSnapshots(stale)
        val remoteName = original.remoteCopyFileName
        if (keepRemoteCopy) {
            if (remoteName == null) throw IllegalArgumentException("云端冲突副本不存在")
            val remote = safeFile(documentsDir, remoteName)
            if (!remote.isFile) throw IllegalArgumentException("云端冲突副本已丢失")
            val remoteContent = remote.readText(Charsets.UTF_8)
            val remoteSnapshot = createSnapshot(remoteContent)
            // timestamp + 1 stamps the cloud copy's change one millisecond after the local one, so
            // the two records never share a time.
            val remoteStale = database.recordLocalChange(
                remoteName, "put", sha256(remoteContent), remoteSnapshot.first, remoteSnapshot.second, timestamp + 1,
            ).staleSnapshotFiles
            removeStaleSnapshots(remoteStale)
        }
        database.markSyncConflictResolved(
            conflict.conflictId,
            if (keepRemoteCopy) "kept_both" else "kept_local",
        )
        // This runs only after the conflict is marked resolved, so a failure here throws with the
        // record already closed.
        if (!keepRemoteCopy && remoteName != null) moveConflictCopyToTrash(remoteName, timestamp)
        draft.delete()
    }

    // For remote_put, the local text is saved as a new trash backup and the cloud copy then
    // overwrites the published file. For any other kind, the local text moves to trash under its
    // own name and the published file is removed. In both cases the database is updated first,
    // then the draft and the cloud copy file are deleted.
    private fun useRemote(conflict: SyncConflict) {
        val timestamp = now()
        val local = safeFile(documentsDir, conflict.localFileName)
        val draft = safeFile(draftsDir, conflict.localFileName)
        val localContent = (if (draft.isFile) draft else local).takeIf { it.isFile }
            ?.readText(Charsets.UTF_8) ?: throw IllegalArgumentException("本地冲突版本已丢失")
        val remoteSource: File?
        val remoteContent = if (conflict.kind == "remote_put") {
            createTrashBackup(localContent, conflict.localTitle, timestamp)
            val remoteName = conflict.remoteCopyFileName ?: throw IllegalStateException("云端冲突副本不存在")
            val remote = safeFile(documentsDir, remoteName)
            if (!remote.isFile) throw IllegalArgumentException("云端冲突副本已丢失")
            remoteSource = remote
            remote.readText(Charsets.UTF_8).also { writeAtomically(local, it) }
        } else {
            writeAtomically(safeFile(trashDir, conflict.localFileName), localContent)
            if (local.exists() && !local.delete()) throw IllegalStateException("无法移除本地冲突文档")
            remoteSource = null
            null
        }
        // For a delete, the title and hash are null and the size is 0. Otherwise the size counts
        // UTF-8 bytes, so "é" counts as 2.
        database.resolveConflictUsingRemote(
            conflictId = conflict.conflictId,
            title = remoteContent?.let(::titleOf),
            size = remoteContent?.toByteArray(Charsets.UTF_8)?.size?.toLong() ?: 0L,
            contentHash = remoteContent?.let(::sha256),
            now = timestamp,
        )
        draft.delete()
        remoteSource?.delete()
    }

    // Returns quietly when the source is absent, so callers may pass copies that are already gone.
    private fun moveConflictCopyToTrash(fileName: String, timestamp: Long) {
        val source = safeFile(documentsDir, fileName)
        if (!source.isFile) return
        val destination = safeFile(trashDir, fileName)
        // An existing trash file with the same name is replaced, so the copy's text is kept.
        writeAtomically(destination, source.readText(Charsets.UTF_8))
        // The trash copy is written before the source is deleted, so a failure between the two
        // leaves the text in both places rather than in neither.
        if (!source.delete()) throw IllegalStateException("无法归档云端冲突副本")
        val current = database.find(fileName)
        if (current != null) {
            database.upsert(current.copy(
                deletedAt = timestamp,
                size = destination.length(),
                updatedAt = timestamp,
            ))
        }
    }

    // The fresh random name means the backup never overwrites an existing trash entry, and the
    // title override appends a backup suffix to the original title.
    private fun createTrashBackup(content: String, originalTitle: String, timestamp: Long) {
        val name = "doc-${UUID.randomUUID()}.md"
        val target = safeFile(trashDir, name)
        writeAtomically(target, content)
        // deletedAt is set at creation, so the backup is indexed as already deleted.
        database.upsert(IndexedDocument(
            fileName = name,
            derivedTitle = titleOf(content),
            titleOverride = "$originalTitle · 冲突前备份",
            updatedAt = timestamp,
            size = target.length(),
            deletedAt = timestamp,
        ))
    }

    // Returns the snapshot id and its file name. A UUID string has 36 characters, so the name
    // always satisfies SAFE_REVISION_NAME.
    private fun createSnapshot(content: String): Pair<String, String> {
        val id = UUID.randomUUID().toString()
        val fileName = "rev-$id.md"
        writeAtomically(safeRevisionFile(fileName), content)
        return id to fileName
    }

    // Names that fail the snapshot pattern are skipped silently, so a bad entry from the database
    // neither throws nor reaches a path outside revisions.
    private fun removeStaleSnapshots(names: List<String>) {
        names.filter(SAFE_REVISION_NAME::matches).forEach { safeRevisionFile(it).delete() }
    }

    // The pattern rules out path separators, and comparing canonical parents also rejects a name
    // that resolves elsewhere through a symbolic link. Both checks throw IllegalArgumentException
    // through require.
    private fun safeFile(parent: File, name: String): File {
        require(SAFE_NAME.matches(name)) { "非法冲突文档名称" }
        val candidate = File(parent, name).canonicalFile
        require(candidate.parentFile == parent.canonicalFile) { "非法冲突文档路径" }
        return candidate
    }

    private fun safeRevisionFile(name: String): File {
        require(SAFE_REVISION_NAME.matches(name)) { "非法修订快照名称" }
        val parent = revisionsDir.canonicalFile
        val candidate = File(parent, name).canonicalFile
        require(candidate.parentFile == parent) { "非法修订快照路径" }
        return candidate
    }

    // The size is checked before the disk is touched. AtomicFile writes to a separate file and
    // swaps it in only on finishWrite, and sync forces the bytes to storage first. On any error,
    // failWrite discards the partial write before the error is rethrown.
    private fun writeAtomically(file: File, content: String) {
        val bytes = content.toByteArray(Charsets.UTF_8)
        require(bytes.size <= MAX_DOCUMENT_BYTES) { "单篇文档不能超过 5 MB" }
        file.parentFile?.mkdirs()
        val atomic = AtomicFile(file)
        val stream = atomic.startWrite()
        try {
            stream.write(bytes)
            stream.flush()
            stream.fd.sync()
            atomic.finishWrite(stream)
        } catch (error: Throwable) {
            atomic.failWrite(stream)
            throw error
        }
    }

    // Uses the first nonblank line that is not an image, with one to six leading # and the spaces
    // after them removed. For example, "![x](a.png)\n## Plan \nbody" gives "Plan", and blank text
    // gives the fallback title.
    private fun titleOf(content: String): String =
        content.lineSequence()
            .map { it.trim() }
            .firstOrNull { it.isNotBlank() && !it.startsWith("![") }
            .orEmpty()
            .replace(Regex("^#{1,6}\\s+"), "")
            .trim()
            .ifBlank { "未命名文档" }

    // Lowercase hex of the UTF-8 bytes, always 64 characters long.
    private fun sha256(content: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(content.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    // The Boolean tells whether the text was cut. With 60,001 chars and a high surrogate at index
    // 59,999 followed by a low one, end drops to 59,999, so the pair is left out whole.
    private fun preview(content: String): Pair<String, Boolean> =
        if (content.length <= PREVIEW_CHARS) content to false else {
            var end = PREVIEW_CHARS
            // Do not cut a surrogate pair in half.
            if (Character.isHighSurrogate(content[end - 1]) && end < content.length &&
                Character.isLowSurrogate(content[end])
            ) end -= 1
            content.substring(0, end) to true
        }

    // Accepts only the 8-4-4-4-12 hex layout with a version digit of 1 to 8 and a variant of 8, 9,
    // a or b, in either letter case.
    private fun requireUuid(value: String) {
        require(Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[1-8][0-9a-fA-F]{3}-[89abAB][0-9a-fA-F]{3}-[0-9a-fA-F]{12}$").matches(value)) {
            "非法冲突标识"
        }
    }

    companion object {
        /**
         * PREVIEW_CHARS counts UTF-16 chars, while MAX_DOCUMENT_BYTES counts bytes: 5,242,880.
         */
        private const val PREVIEW_CHARS = 60_000
        private const val MAX_DOCUMENT_BYTES = 5L * 1024 * 1024
        /**
         * Any arrangement of 36 hex digits or dashes passes, so the name need not hold a
         * well-formed UUID.
         */
        private val SAFE_NAME = Regex("^doc-[0-9a-fA-F-]{36}\\.md$")
        private val SAFE_REVISION_NAME = Regex("^rev-[0-9a-fA-F-]{36}\\.md$")
    }
}
