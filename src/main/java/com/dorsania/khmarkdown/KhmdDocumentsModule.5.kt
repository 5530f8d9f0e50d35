package com.dorsania.khmarkdown

import android.content.Context
import android.util.AtomicFile
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.util.UUID

// This file holds one part of the document module class: the local write and delete
// paths, the index reconciliation, the metadata mapping and the folder and document
// operations exposed to JavaScript. Members declared in other parts that this part uses:
//   private fun getDatabase(): KhmdDatabase
//   private fun documentsDir(): File
//   private fun revisionsDir(): File
//   private fun trashDir(): File
//   private fun validatedFile(fileName: String): File
//   private fun folderMap(folder: WorkspaceFolder): WritableMap
//   private fun ensureFolderParents(path: String)
//   private fun uniqueLogicalPath(folderPath: String, title: String, excludingFileName: String): String
//   private fun titleOf(file: File, content: String? = null): String
//   private fun indexedRecord(file: File, content: String?, deletedAt: Long? = null): IndexedDocument
//   private fun sha256(content: String): String
//   private fun removeStaleSnapshots(fileNames: List<String>)
//   private fun runLocalMaintenance(cutoff: Long = ...)
class KhmdDocumentsModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    private fun recordLocalPut(file: File, content: String? = null): IndexedDocument {
        val body = content ?: file.readText(Charsets.UTF_8)
        // 先写入唯一版本快照，再记录本地变更；记录失败时删除该快照。
        val snapshotId = UUID.randomUUID().toString()
        val snapshotFile = "rev-$snapshotId.md"
        val snapshotEvidence = File(revisionsDir(), snapshotFile)
        // The snapshot gets a fresh UUID name and is written before the change is recorded, so a
        // recorded change always points at a file already on disk.
        writeAtomically(snapshotEvidence, body)
        try {
            val indexed = indexedRecord(file, body)
            val outcome = getDatabase().recordLocalChange(
                fileName = file.name,
                type = "put",
                contentHash = sha256(body),
                snapshotId = snapshotId,
                snapshotFile = snapshotFile,
                now = System.currentTimeMillis(),
            )
            removeStaleSnapshots(outcome.staleSnapshotFiles)
            KhmdSyncScheduler.enqueue(reactApplicationContext)
            // The database row is preferred. The locally built record is returned only if the row
            // cannot be found.
            return getDatabase().find(file.name) ?: indexed
        } catch (error: Throwable) {
            // Only the snapshot is removed on failure. The document file itself is left as it was.
            snapshotEvidence.delete()
            throw error
        }
    }

    private fun recordLocalDelete(fileName: String) {
        val outcome = getDatabase().recordLocalChange(
            fileName = fileName,
            type = "delete",
            contentHash = null,
            snapshotId = UUID.randomUUID().toString(),
            snapshotFile = null,
            now = System.currentTimeMillis(),
        )
        removeStaleSnapshots(outcome.staleSnapshotFiles)
        KhmdSyncScheduler.enqueue(reactApplicationContext)
    }

    private fun metadata(file: File, content: String? = null, deletedAt: Long? = null) =
        metadata(indexedRecord(file, content, deletedAt))

    private fun metadata(record: IndexedDocument) = Arguments.createMap().apply {
        putString("fileName", record.fileName)
        putString("title", record.displayTitle)
        // When there is no logical path, the file name is reported in its place.
        putString("logicalPath", record.logicalPath ?: record.fileName)
        // Bridge maps carry numbers as doubles. Millisecond timestamps and sizes stay exact up to
        // 2^53.
        putDouble("updatedAt", record.updatedAt.toDouble())
        putDouble("size", record.size.toDouble())
        record.deletedAt?.let { putDouble("deletedAt", it.toDouble()) }
    }

    private fun reconcileIndex() {
        val syncPrefs = reactApplicationContext.getSharedPreferences("khmd_sync_runtime", Context.MODE_PRIVATE)
        // The flag is read once at the start. Missing local changes are only added when no sync
        // was running at that moment.
        val syncRunning = syncPrefs.getBoolean("running", false)
        val liveRecords = documentsDir().listFiles { file -> file.isFile && SAFE_NAME.matches(file.name) }
            .orEmpty()
            .map {
                IndexedDocument(
                    it.name,
                    titleOf(it),
                    logicalPath = null,
                    updatedAt = it.lastModified(),
                    size = it.length(),
                    deletedAt = null,
                )
            }
        val trashRecords = trashDir().listFiles { file -> file.isFile && SAFE_NAME.matches(file.name) }
            .orEmpty()
            .map { file ->
                val existing = getDatabase().find(file.name)
                IndexedDocument(
                    fileName = file.name,
                    title = titleOf(file),
                    logicalPath = null,
                    updatedAt = existing?.updatedAt ?: file.lastModified(),
                    size = file.length(),
                    deletedAt = existing?.deletedAt ?: file.lastModified(),
                )
            }
        getDatabase().reconcile(liveRecords + trashRecords)
        getDatabase().list(false).forEach { document ->
            val logicalPath = if (document.logicalPath.isNullOrBlank()) {
                // Documents without a logical path get a unique one at the root, based on their
                // title.
                val generated = uniqueLogicalPath("", document.displayTitle, document.fileName)
                getDatabase().setLogicalPath(document.fileName, generated)
            } else document
            val folder = KhmdWorkspacePolicy.documentFolder(logicalPath.logicalPath)
            // The root folder is the blank path and needs no parent entries.
            if (folder.isNotBlank()) ensureFolderParents(folder)
        }
        if (!syncRunning) {
            // 同步未运行时，为既无本地版本也无远端版本的文档补记本地变更。
            liveRecords.forEach { record ->
                val state = getDatabase().find(record.fileName)
                // Only files never recorded are enqueued: local revision 0 or no row at all, and
                // no remote revision.
                if ((state?.localRevision ?: 0L) == 0L && state?.remoteRevisionId == null) {
                    recordLocalPut(File(documentsDir(), record.fileName))
                }
            }
            trashRecords.forEach { record ->
                val state = getDatabase().find(record.fileName)
                if ((state?.localRevision ?: 0L) == 0L && state?.remoteRevisionId == null) {
                    recordLocalDelete(record.fileName)
                }
            }
        }
        runLocalMaintenance()
    }

    private fun writeAtomically(file: File, content: String) {
        val bytes = content.toByteArray(Charsets.UTF_8)
        // The limit applies to UTF-8 bytes, not characters: 5 * 1024 * 1024 = 5,242,880 bytes.
        // Multi-byte text reaches it with fewer characters.
        require(bytes.size <= 5 * 1024 * 1024) {
            "单篇文档不能超过 5 MB"
        }
        val atomicFile = AtomicFile(file)
        val stream = atomicFile.startWrite()
        try {
            stream.write(bytes)
            stream.flush()
            // The bytes are synced to disk before finishWrite replaces the target. A crash then
            // leaves either the old file or the new one, never a partial file.
            stream.fd.sync()
            atomicFile.finishWrite(stream)
        } catch (error: Throwable) {
            // failWrite discards the temporary file and keeps the previous contents of the target.
            atomicFile.failWrite(stream)
            throw error
        }
    }

    private fun moveMarkdownFile(source: File, target: File) {
        require(source.exists()) { "文档不存在" }
        require(!target.exists()) { "目标位置已存在同名文档" }
        if (source.renameTo(target)) return
        // rename 失败时先原子写入目标文件，成功后再删除源文件；删除失败则撤掉目标文件。
        writeAtomically(target, source.readText(Charsets.UTF_8))
        // If the source cannot be deleted, the copy is removed, so the document exists only at its
        // original location.
        if (!source.delete()) {
            target.delete()
            throw IllegalStateException("无法完成文档移动")
        }
    }

    private fun createDocumentRecord(
        content: String,
        folderPath: String,
    ): IndexedDocument {
        val normalizedFolder = KhmdWorkspacePolicy.normalizeFolderPath(folderPath)
        ensureFolderParents(normalizedFolder)
        // A random UUID gives a 36-character name, so doc-<UUID>.md matches SAFE_NAME and
        // reconcileIndex will pick the file up.
        val file = validatedFile("doc-${UUID.randomUUID()}.md")
        writeAtomically(file, content)
        try {
            val title = indexedRecord(file, content).displayTitle
            val logicalPath = uniqueLogicalPath(normalizedFolder, title, file.name)
            getDatabase().setLogicalPath(file.name, logicalPath)
            return recordLocalPut(file, content)
        } catch (error: Throwable) {
            // Both the file and any index row set before the failure are removed, so no
            // half-created document stays listed.
            file.delete()
            getDatabase().remove(file.name)
            throw error
        }
    }

    @ReactMethod
    fun list(promise: Promise) {
        try {
            val array = Arguments.createArray()
            reconcileIndex()
            getDatabase().list(false).forEach { array.pushMap(metadata(it)) }
            promise.resolve(array)
        } catch (error: Throwable) {
            promise.reject("DOCUMENT_LIST_FAILED", error.message, error)
        }
    }

    @ReactMethod
    fun listFolders(promise: Promise) {
        try {
            reconcileIndex()
            val array = Arguments.createArray()
            getDatabase().listFolders().forEach { array.pushMap(folderMap(it)) }
            promise.resolve(array)
        } catch (error: Throwable) {
            promise.reject("FOLDER_LIST_FAILED", error.message, error)
        }
    }

    @ReactMethod
    fun createFolder(parentPath: String, name: String, promise: Promise) {
        try {
            val parent = KhmdWorkspacePolicy.normalizeFolderPath(parentPath)
            // A blank parent means the root. Folder lookups ignore case.
            require(parent.isBlank() || getDatabase().listFolders().any { it.path.equals(parent, true) }) {
                "父文件夹不存在"
            }
            val path = KhmdWorkspacePolicy.joinFolder(parent, name)
            require(getDatabase().listFolders().none { it.path.equals(path, true) }) { "文件夹已存在" }
            promise.resolve(folderMap(getDatabase().createFolder(path, System.currentTimeMillis())))
        } catch (error: Throwable) {
            promise.reject("FOLDER_CREATE_FAILED", error.message, error)
        }
    }

    @ReactMethod
    fun renameFolder(path: String, name: String, promise: Promise) {
        try {
            val source = KhmdWorkspacePolicy.normalizeFolderPath(path)
            require(source.isNotBlank()) { "根目录不能重命名" }
            // For "a/b" the parent is "a". For a top-level "a" it is "", the root.
            val parent = source.substringBeforeLast('/', "")
            val target = KhmdWorkspacePolicy.joinFolder(parent, name)
            // Names that differ only in case count as the same folder and are rejected.
            require(!target.equals(source, true)) { "请输入不同的文件夹名称" }
            val folders = getDatabase().listFolders()
                .filter { it.path == source || it.path.startsWith("$source/") }
                .map { it.path.lowercase() }
                .toSet()
            require(folders.isNotEmpty()) { "文件夹不存在" }
            // For example, source "Notes" and target "Work" map "notes/x" to "Work/x". The suffix
            // keeps its lowercased form.
            val targetFolders = folders.map { "$target${it.removePrefix(source.lowercase())}" }
            require(
                getDatabase().listFolders().none {
                    val lower = it.path.lowercase()
                    // Folders that are themselves being renamed do not count as collisions.
                    lower !in folders && targetFolders.any { candidate -> candidate.equals(it.path, true) }
                },
            ) { "目标文件夹已存在" }
            val documents = getDatabase().documentsUnderFolder(source)
            val byTarget = documents.map { document ->
                val logicalPath = document.logicalPath ?: return@map document to document.fileName
                val desired = target + logicalPath.removePrefix(source)
                // The document itself is excluded, so it does not collide with its own path.
                require(getDatabase().findByLogicalPath(desired, document.fileName) == null) {
                    "目标位置存在同名文档：${document.displayTitle}"
                }
                document to desired
            }
            // 任一步骤失败时，按相反顺序恢复已处理文档的正文与逻辑路径，再抛出原异常。
            val completed = mutableListOf<Pair<IndexedDocument, String>>()
            runCatching {
                byTarget.forEach { (document, desired) ->
                    val file = validatedFile(document.fileName)
                    val previous = file.readText(Charsets.UTF_8)
                    // The old text is saved before any write, so rollback also covers a document
                    // that failed partway.
                    completed += document to previous
                    val rewritten = KhmdWorkspacePolicy.rewriteManagedImageReferences(
                        previous,
                        KhmdWorkspacePolicy.documentFolder(desired),
                    )
                    // The file is rewritten only when image references actually changed.
                    if (rewritten != previous) writeAtomically(file, rewritten)
                    getDatabase().setLogicalPath(document.fileName, desired)
                    recordLocalPut(file, rewritten)
                }
                // Folder paths change only after every document has moved.
                getDatabase().replaceFolderPaths(source, target, System.currentTimeMillis())
            }.getOrElse { error ->
                completed.asReversed().forEach { (document, previous) ->
                    runCatching {
                        writeAtomically(validatedFile(document.fileName), previous)
                        // Rollback failures are ignored so that the original error is the one
                        // rethrown.
                        getDatabase().setLogicalPath(document.fileName, document.logicalPath ?: document.fileName)
                    }
                }
                throw error
            }
            promise.resolve(folderMap(getDatabase().listFolders().first { it.path == target }))
        } catch (error: Throwable) {
            promise.reject("FOLDER_RENAME_FAILED", error.message, error)
        }
    }

    companion object {
        // 只接受 doc-<UUID>.md 形式的文档文件名。
        private val SAFE_NAME = Regex("^doc-[0-9a-fA-F-]{36}\\.md$")
    }
}
