package com.dorsania.khmarkdown

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import java.io.File
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong

class KhmdDocumentsModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    companion object {
        /**
         * 5 × 1024 × 1024 = 5,242,880 bytes.
         */
        internal const val MAX_DOCUMENT_BYTES = 5L * 1024L * 1024L
        private val SAFE_NAME = Regex("^doc-[0-9a-fA-F-]{36}\\.md$")
        private val SAFE_IMAGE_PATH = Regex("^images/img-[0-9]+-[0-9a-f]{8}\\.(png|jpg|gif|webp)$")
    }

    private val searchGeneration = AtomicLong(0)

    @ReactMethod
    fun deleteFolder(path: String, promise: Promise) {
        try {
            val normalized = KhmdWorkspacePolicy.normalizeFolderPath(path)
            // Normalization maps the root to a blank path, which must never be deleted.
            require(normalized.isNotBlank()) { "根目录不能删除" }
            val documents = database.documentsUnderFolder(normalized)
            // Every document is trashed before the folder rows go, and the count of trashed
            // documents is returned.
            documents.forEach { removeDocumentRecord(it.fileName) }
            database.removeFolderTree(normalized)
            promise.resolve(documents.size)
        } catch (throwable: Throwable) {
            promise.reject("FOLDER_DELETE_FAILED", throwable.message, throwable)
        }
    }

    @ReactMethod
    fun moveDocument(fileName: String, folderPath: String, promise: Promise) {
        try {
            val target = KhmdWorkspacePolicy.normalizeFolderPath(folderPath)
            // A blank target means the root and is always accepted; other folders are matched
            // case-insensitively.
            if (target.isNotBlank() && database.listFolders().none { it.path.equals(target, true) }) throw IllegalArgumentException("目标文件夹不存在")
            val file = validatedFile(fileName)
            require(file.exists()) { "文档不存在" }
            reconcileIndex()
            val document = database.find(fileName) ?: error("文档索引不存在")
            val original = file.readText(StandardCharsets.UTF_8)
            // The document itself is excluded so it does not collide with its own current path
            // when the name is unchanged.
            val targetPath = uniqueLogicalPath(target, document.displayTitle, excludingFileName = fileName)
            // Managed image references are rewritten relative to the target folder; the file is
            // only rewritten when that changes something.
            val updatedMarkdown = KhmdWorkspacePolicy.rewriteManagedImageReferences(original, target)
            try {
                if (updatedMarkdown != original) writeAtomically(file, updatedMarkdown)
                database.setLogicalPath(fileName, targetPath)
                promise.resolve(metadata(recordLocalPut(file, updatedMarkdown)))
            } catch (throwable: Throwable) {
                // Roll back the file content and logical path before rethrowing.
                runCatching {
                    writeAtomically(file, original)
                    // A document without a logical path falls back to its file name, matching how
                    // paths are shown elsewhere.
                    database.setLogicalPath(fileName, document.logicalPath ?: document.fileName)
                }
                throw throwable
            }
        } catch (throwable: Throwable) {
            promise.reject("DOCUMENT_MOVE_FAILED", throwable.message, throwable)
        }
    }

    @ReactMethod
    fun searchDocuments(query: String, folderPath: String, recursive: Boolean, promise: Promise) {
        val needle = query.trim().take(200)
        // The generation is bumped even for a blank query, so clearing the search box also cancels
        // any search still running.
        val generation = searchGeneration.incrementAndGet()
        if (needle.isBlank()) {
            promise.resolve(Arguments.createArray())
            return
        }
        // Each call starts its own thread, so file reads stay off the calling bridge thread; older
        // threads stop at the generation check.
        Thread({
            try {
                val folder = KhmdWorkspacePolicy.normalizeFolderPath(folderPath)
                reconcileIndex()
                val result = Arguments.createArray()
                for (document in database.list(false)) {
                    // A newer search bumps the generation; this one then stops collecting.
                    if (generation != searchGeneration.get()) break
                    // Results are capped at 100 documents.
                    if (result.size() >= 100) break
                    if (!KhmdWorkspacePolicy.isInside(document.logicalPath, folder, recursive)) continue
                    val file = validatedFile(document.fileName)
                    // Missing or oversized files are skipped rather than failing the whole search.
                    if (!file.isFile || file.length() > MAX_DOCUMENT_BYTES) continue
                    val content = file.readText(StandardCharsets.UTF_8)
                    // Match kinds are ranked title, then path, then content; a document is
                    // reported once under the first that hits.
                    val kind = when {
                        document.displayTitle.contains(needle, true) -> "title"
                        (document.logicalPath ?: document.fileName).contains(needle, true) -> "path"
                        content.contains(needle, true) -> "content"
                        else -> null
                    } ?: continue
                    result.pushMap(metadata(document).apply {
                        // Only content matches get an excerpt; title and path matches show the
                        // logical path instead.
                        putString("snippet", if (kind == "content") KhmdWorkspacePolicy.searchSnippet(content, needle) else document.logicalPath ?: document.fileName)
                        putString("matchKind", kind)
                    })
                }
                // A search superseded while finishing resolves with an empty array rather than
                // partial results, so an older promise cannot show stale matches after a newer
                // query.
                if (generation != searchGeneration.get()) result.let { Arguments.createArray() }.also { promise.resolve(it) } else promise.resolve(result)
            } catch (throwable: Throwable) {
                promise.reject("DOCUMENT_SEARCH_FAILED", throwable.message, throwable)
            }
        }).apply { name = "khmd-workspace-search"; start() }
    }

    @ReactMethod
    fun readSettings(promise: Promise) {
        try { promise.resolve(settingsMap()) }
        catch (throwable: Throwable) { promise.reject("SETTINGS_READ_FAILED", throwable.message, throwable) }
    }

    @ReactMethod
    fun saveSettings(settings: ReadableMap, promise: Promise) {
        try {
            val requestedTheme = settings.getString("theme") ?: "system"
            val theme = if (requestedTheme in setOf("system", "light", "dark")) requestedTheme else "system"
            // Values are truncated then clamped, so a fontSize of 30.7 is stored as 22 and 12.9 as
            // 13.
            val fontSize = settings.getDouble("fontSize").toInt().coerceIn(13, 22)
            val lineHeight = settings.getDouble("lineHeight").coerceIn(1.4, 2.0)
            val previewWidth = settings.getDouble("previewWidth").toInt().coerceIn(480, 900)
            // commit writes synchronously and reports failure, which check turns into a rejection.
            check(preferences.edit()
                .putString("theme", theme)
                .putInt("font_size", fontSize)
                // SharedPreferences cannot persist Double directly, so store its raw bits.
                .putLong("line_height", lineHeight.toRawBits())
                .putInt("preview_width", previewWidth)
                .commit()) { "无法保存编辑设置" }
            promise.resolve(settingsMap())
        } catch (throwable: Throwable) {
            promise.reject("SETTINGS_SAVE_FAILED", throwable.message, throwable)
        }
    }

    @ReactMethod
    fun listTrash(promise: Promise) {
        try {
            val result = Arguments.createArray()
            reconcileIndex()
            for (document in database.list(true)) result.pushMap(metadata(document))
            promise.resolve(result)
        } catch (throwable: Throwable) {
            promise.reject("TRASH_LIST_FAILED", throwable.message, throwable)
        }
    }

    @ReactMethod
    fun read(fileName: String, promise: Promise) {
        try {
            val file = validatedFile(fileName)
            require(file.exists()) { "文档不存在" }
            require(file.length() <= MAX_DOCUMENT_BYTES) { "文档超过 5 MB 限制" }
            val draft = validatedDraft(fileName)
            // The recovery draft has the same 5 MB limit as the saved document.
            require(!draft.exists() || draft.length() <= MAX_DOCUMENT_BYTES) { "恢复草稿超过 5 MB 限制" }
            val recovered = draft.exists()
            // A draft, when present, wins over the saved file and is flagged as recovered.
            val content = (if (recovered) draft else file).readText(StandardCharsets.UTF_8)
            promise.resolve(Arguments.createMap().apply {
                putMap("summary", metadata(file, content))
                putString("content", content)
                putBoolean("recoveredDraft", recovered)
            })
        } catch (throwable: Throwable) {
            promise.reject("DOCUMENT_READ_FAILED", throwable.message, throwable)
        }
    }

    @ReactMethod
    fun stageDraft(fileName: String, content: String, promise: Promise) {
        try {
            require(validatedFile(fileName).exists()) { "文档不存在" }
            writeAtomically(validatedDraft(fileName), content)
            promise.resolve(true)
        } catch (throwable: Throwable) {
            promise.reject("DOCUMENT_DRAFT_FAILED", throwable.message, throwable)
        }
    }

    @ReactMethod
    fun create(content: String, promise: Promise) {
        try { promise.resolve(metadata(createDocumentRecord(content, ""))) }
        catch (throwable: Throwable) { promise.reject("DOCUMENT_CREATE_FAILED", throwable.message, throwable) }
    }

    @ReactMethod
    fun createInFolder(content: String, folderPath: String, promise: Promise) {
        try { promise.resolve(metadata(createDocumentRecord(content, folderPath))) }
        catch (throwable: Throwable) { promise.reject("DOCUMENT_CREATE_FAILED", throwable.message, throwable) }
    }

    @ReactMethod
    fun save(fileName: String, content: String, promise: Promise) {
        try {
            val file = validatedFile(fileName)
            require(file.exists()) { "文档不存在" }
            writeAtomically(file, content)
            // The draft is deleted only after the file write succeeds, so a failed save keeps the
            // recovery copy.
            validatedDraft(fileName).delete()
            promise.resolve(metadata(recordLocalPut(file, content)))
        } catch (throwable: Throwable) {
            promise.reject("DOCUMENT_SAVE_FAILED", throwable.message, throwable)
        }
    }

    @ReactMethod
    fun rename(fileName: String, title: String, promise: Promise) {
        try {
            val file = validatedFile(fileName)
            require(file.exists()) { "文档不存在" }
            reconcileIndex()
            database.rename(fileName, safeDisplayTitle(title))
            promise.resolve(metadata(recordLocalPut(file)))
        } catch (throwable: Throwable) {
            promise.reject("DOCUMENT_RENAME_FAILED", throwable.message, throwable)
        }
    }

    /**
     * Any pending draft is written into the file before trashing, so unsaved edits survive in the
     * trash and no draft is left behind.
     */
    private fun removeDocumentRecord(fileName: String): Boolean {
            val file = validatedFile(fileName)
            // A file already gone counts as removed, which keeps repeated removes harmless.
            if (!file.exists()) return true
            val draft = validatedDraft(fileName)
            if (draft.exists()) {
                require(draft.length() <= MAX_DOCUMENT_BYTES) { "恢复草稿超过 5 MB 限制" }
                writeAtomically(file, draft.readText(StandardCharsets.UTF_8))
                draft.delete()
            }
            val existing = database.find(fileName) ?: indexedRecord(file)
            val trashFile = File(trashDir(), fileName)
            // A same-named document already in the trash is replaced.
            if (trashFile.exists() && !trashFile.delete()) error("无法替换回收站中的旧文档")
            moveMarkdownFile(file, trashFile)
            // Size and title come from the trashed file because the draft may have changed both.
            database.upsert(existing.copy(deletedAt = System.currentTimeMillis(), size = trashFile.length(), displayTitle = titleOf(trashFile)))
        recordLocalDelete(fileName)
        return true
    }

    @ReactMethod
    fun remove(fileName: String, promise: Promise) {
        try { promise.resolve(removeDocumentRecord(fileName)) }
        catch (throwable: Throwable) { promise.reject("DOCUMENT_REMOVE_FAILED", throwable.message, throwable) }
    }

    @ReactMethod
    fun restore(fileName: String, promise: Promise) {
        try {
            // The trash path bypasses validatedFile, so the name is checked here before touching
            // the file system.
            require(SAFE_NAME.matches(fileName)) { "非法文档名称" }
            val trash = File(trashDir(), fileName)
            require(trash.exists()) { "回收站中的文档不存在" }
            val target = validatedFile(fileName)
            moveMarkdownFile(trash, target)
            target.setLastModified(System.currentTimeMillis())
            var restored = recordLocalPut(target)
            // A restored document with no logical path is placed at the root under a unique name.
            if (restored.logicalPath.isNullOrBlank()) {
                val logicalPath = uniqueLogicalPath("", restored.displayTitle, excludingFileName = fileName)
                restored = database.setLogicalPath(fileName, logicalPath)
            }
            promise.resolve(metadata(restored))
        } catch (throwable: Throwable) {
            promise.reject("DOCUMENT_RESTORE_FAILED", throwable.message, throwable)
        }
    }

    @ReactMethod
    fun purge(fileName: String, promise: Promise) {
        try {
            require(SAFE_NAME.matches(fileName)) { "非法文档名称" }
            val trash = File(trashDir(), fileName)
            // The record is read before removal so its objectId is still available for pruning
            // history.
            val existing = database.find(fileName)
            // An entry already missing from the trash counts as purged; the index row is kept only
            // when the file delete fails.
            val removed = !trash.exists() || trash.delete()
            if (removed) {
                database.remove(fileName)
                existing?.let {
                    removeStaleSnapshots(
                        database.pruneDocumentHistory(it.objectId),
                    )
                }
            }
            promise.resolve(removed)
        } catch (throwable: Throwable) {
            promise.reject("DOCUMENT_PURGE_FAILED", throwable.message, throwable)
        }
    }

    private fun workspaceArchiveFiles(): List<WorkspaceArchiveFile> {
        val files = mutableListOf<WorkspaceArchiveFile>()
        database.list(false).forEach { document ->
            val file = validatedFile(document.fileName)
            if (file.isFile) files += WorkspaceArchiveFile("document", document.logicalPath ?: document.fileName, file)
        }
        val imageArchivePaths = mutableSetOf<String>()
        // Images on disk come first; indexed assets only add paths not already listed.
        imagesDir().listFiles { file ->
            file.isFile && SAFE_IMAGE_PATH.matches("images/${file.name}")
        }?.forEach { file ->
            val path = "images/${file.name}"
            // Paths are keyed in lowercase so an indexed asset differing only in case is not
            // archived twice.
            imageArchivePaths += path.lowercase(Locale.ROOT)
            files += WorkspaceArchiveFile("image", path, file)
        }
        database.listAssets().forEach { asset ->
            val key = asset.path.lowercase(Locale.ROOT)
            if (imageArchivePaths.add(key)) {
                // Assets whose path fails validation or whose file is gone are skipped silently.
                runCatching { imageFile(asset.path) }.getOrNull()?.takeIf(File::isFile)?.let {
                    files += WorkspaceArchiveFile("image", asset.path, it)
                }
            }
        }
        return files
    }
}

private data class WorkspaceArchiveFile(val kind: String, val archivePath: String, val file: File)
