package com.dorsania.khmarkdown

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Suppress("DEPRECATION")
class KhmdDocumentsModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  private var pendingImport: PendingDocumentImport? = null
  private var pendingExport: PendingExport? = null
  private var pendingWorkspaceExport: PendingWorkspaceOperation? = null
  private var pendingWorkspaceImport: PendingWorkspaceOperation? = null

  private fun finishWorkspaceExport(resultCode: Int, uri: Uri?) {
    val operation = pendingWorkspaceExport ?: return
    // The pending slot is cleared before the promise settles, so a repeated result is ignored.
    // Cancelling, or getting no URI, resolves null instead of rejecting.
    pendingWorkspaceExport = null
    if (resultCode != Activity.RESULT_OK || uri == null) {
      operation.promise.resolve(null)
      return
    }
    // Runs off the calling thread. The index is reconciled first so the archive matches the files
    // on disk.
    Thread {
      runCatching {
        reconcileIndex()
        val stream = reactApplicationContext.contentResolver.openOutputStream(uri, "w")
          ?: throw IllegalArgumentException("无法写入备份位置")
        stream.use { output ->
          val folders = database.listFolders().map { it.path }
          KhmdWorkspaceArchive.export(output, folders, workspaceArchiveFiles())
        }
      }.onSuccess { stats ->
        operation.promise.resolve(archiveStatsMap(stats, uri))
      }.onFailure { error ->
        operation.promise.reject("WORKSPACE_EXPORT_FAILED", error.message, error)
      }
    }.apply {
      name = "khmd-workspace-export"
      start()
    }
  }

  private fun finishWorkspaceImport(resultCode: Int, uri: Uri?) {
    val operation = pendingWorkspaceImport ?: return
    pendingWorkspaceImport = null
    if (resultCode != Activity.RESULT_OK || uri == null) {
      operation.promise.resolve(null)
      return
    }
    Thread {
      val staging = File(reactApplicationContext.cacheDir, "khmd-workspace-restore/${java.util.UUID.randomUUID()}")
      runCatching {
        val input = reactApplicationContext.contentResolver.openInputStream(uri)
          ?: throw IllegalArgumentException("无法读取工作区备份")
        val archive = input.use {
          KhmdWorkspaceArchive.stage(it, staging)
        }
        commitWorkspaceArchive(archive)
      }.onSuccess { stats ->
        operation.promise.resolve(archiveStatsMap(stats))
      }.onFailure { error ->
        operation.promise.reject("WORKSPACE_IMPORT_FAILED", error.message, error)
      }.also {
        // The staging directory is deleted after either outcome, because `also` runs once the
        // success or failure callback has settled the promise.
        staging.deleteRecursively()
      }
    }.apply {
      name = "khmd-workspace-import"
      start()
    }
  }

  private fun commitWorkspaceArchive(archive: StagedWorkspaceArchive): WorkspaceArchiveStats {
    reconcileIndex()
    // Folder paths are lowercased so that a rollback removes only folders this restore added,
    // whatever their case.
    val existingFolders = database.listFolders().mapTo(linkedSetOf()) { it.path.lowercase(Locale.ROOT) }
    val createdDocuments = mutableListOf<IndexedDocument>()
    val createdImagePaths = mutableListOf<String>()
    return try {
      // Archive folders are created before any document is written into them.
      archive.folders.forEach(::ensureFolderParents)
      val imagePathByArchivePath = mutableMapOf<String, String>()
      archive.images.forEach { image ->
        val stored = storeTemporaryImage(image.source, "original")
        createdImagePaths += stored.markdownPath
        imagePathByArchivePath[image.logicalPath] = stored.markdownPath
      }

      var renamed = 0
      archive.documents.forEach { document ->
        val originalPath = document.logicalPath.replace('\\', '/').trimStart('/')
        val folder = KhmdWorkspacePolicy.documentFolder(originalPath)
        ensureFolderParents(folder)
        var content = document.source.readText(StandardCharsets.UTF_8)
        // Both the folder-relative and the full archive form of each image reference are rewritten
        // to the stored image path, relative to the document's folder.
        imagePathByArchivePath.forEach { (archivePath, storedPath) ->
          val archiveReference = KhmdWorkspacePolicy.relativePath(folder, archivePath)
          val appReference = KhmdWorkspacePolicy.relativePath(folder, storedPath)
          content = content
              .replace(archiveReference, appReference)
              .replace(archivePath, appReference)
        }
        // A restored document never overwrites one at the same logical path. It is renamed to
        // "<title>-恢复副本-<timestamp>" and counted in renamed.
        val collides = database.findByLogicalPath(originalPath) != null
        val title = titleOf(document.source, content)
        val logicalPath = if (collides) {
          val timestamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
          uniqueLogicalPath(folder, "$title-恢复副本-$timestamp")
        } else {
          originalPath
        }
        if (collides) renamed += 1
        // The stored file name is a random UUID, independent of the logical path, so a rename
        // changes only the index.
        val fileName = "doc-${java.util.UUID.randomUUID()}.md"
        val file = validatedFile(fileName)
        writeAtomically(file, content)
        // If indexing fails, this document's file and index entry are removed here. The error is
        // then rethrown so the outer catch undoes the documents already created.
        try {
          indexedRecord(file, content)
          database.setLogicalPath(file.name, logicalPath)
          createdDocuments += recordLocalPut(file, content)
        } catch (error: Throwable) {
          file.delete()
          database.remove(file.name)
          throw error
        }
      }

      WorkspaceArchiveStats(
        documentCount = createdDocuments.size,
        imageCount = createdImagePaths.size,
        folderCount = archive.folders.size,
        totalBytes = archive.totalBytes,
        renamedDocumentCount = renamed,
      )
    } catch (error: Throwable) {
      // Undo everything this restore created before rethrowing.
      createdDocuments.forEach { document ->
        validatedFile(document.fileName).delete()
        validatedDraft(document.fileName).delete()
        removeStaleSnapshots(database.rollbackLocalDocument(document.fileName, document.objectId))
      }
      // Each image delete is wrapped on its own, so one failure does not stop the rest of the
      // rollback.
      createdImagePaths.forEach { path -> runCatching { imageFile(path).delete() } }
      val newFolders = database.listFolders()
          .filter { it.path.lowercase(Locale.ROOT) !in existingFolders }
          .sortedByDescending { it.path }
      newFolders.forEach { folder -> database.removeFolderTree(folder.path) }
      throw error
    }
  }

  @ReactMethod
  fun exportWorkspace(promise: Promise) {
    val activity = reactApplicationContext.currentActivity
    if (activity == null) {
      promise.reject("WORKSPACE_EXPORT_FAILED", "当前界面不可用")
      return
    }
    // Only one picker request may be pending at a time.
    if (isPickerBusy()) {
      promise.reject("DOCUMENT_PICKER_BUSY", "已有文件操作正在进行")
      return
    }
    // Set before launching the picker and cleared again if the launch throws, so the slot never
    // outlives a rejected promise.
    pendingWorkspaceExport = PendingWorkspaceOperation(promise)
    runCatching {
      val timestamp = SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(Date())
      val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        type = "application/zip"
        putExtra(Intent.EXTRA_TITLE, "khMarkdown-workspace-$timestamp.khmd.zip")
      }
      activity.startActivityForResult(intent, REQUEST_EXPORT_WORKSPACE)
    }.onFailure { error ->
      pendingWorkspaceExport = null
      promise.reject("WORKSPACE_EXPORT_FAILED", error.message, error)
    }
  }

  @ReactMethod
  fun importWorkspace(promise: Promise) {
    val activity = reactApplicationContext.currentActivity
    if (activity == null) {
      promise.reject("WORKSPACE_IMPORT_FAILED", "当前界面不可用")
      return
    }
    if (isPickerBusy()) {
      promise.reject("DOCUMENT_PICKER_BUSY", "已有文件操作正在进行")
      return
    }
    pendingWorkspaceImport = PendingWorkspaceOperation(promise)
    runCatching {
      val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        type = "application/zip"
        // Also accepts files that a provider reports as generic binary.
        putExtra(
          Intent.EXTRA_MIME_TYPES,
          arrayOf("application/zip", "application/octet-stream")
        )
      }
      activity.startActivityForResult(intent, REQUEST_RESTORE_WORKSPACE)
    }.onFailure { error ->
      pendingWorkspaceImport = null
      promise.reject("WORKSPACE_IMPORT_FAILED", error.message, error)
    }
  }

  @ReactMethod
  fun consumeSharedItem(promise: Promise) {
    Thread {
      // The item is only peeked here. It is completed after the document exists, so a failure
      // leaves it in the inbox to consume again.
      val item = KhmdShareInbox.peek(reactApplicationContext)
      if (item == null) {
        promise.resolve(null)
        return@Thread
      }
      val createdImages = mutableListOf<String>()
      runCatching {
        ensureFolderParents("收集箱")
        var markdown = KhmdShareInbox.formatText(item.subject, item.text)
        val markdownFiles = item.files.filter {
          it.displayName.endsWith(".md", ignoreCase = true) || it.mimeType == "text/markdown"
        }
        // A shared Markdown file replaces the text only when it is the single Markdown file and no
        // text came with it. A leading BOM is stripped.
        if (markdownFiles.size == 1 && item.text.isBlank()) {
          require(markdownFiles.single().file.length() <= DOCUMENT_IMPORT_LIMIT_BYTES) {
            "分享的 Markdown 超过 5 MB"
          }
          markdown = markdownFiles.single().file.readText(StandardCharsets.UTF_8)
              .removePrefix("\uFEFF")
        }
        item.files.filter {
          it.mimeType.startsWith("image/")
        }.forEach { image ->
          val stored = storeTemporaryImage(image.file, "original")
          createdImages += stored.markdownPath
          val linkedImage = KhmdWorkspacePolicy.relativePath(
            "收集箱",
            stored.markdownPath,
          )
          val alt = image.displayName.substringBeforeLast('.')
          // Angle brackets keep a link target with spaces valid Markdown.
          markdown = markdown.trimEnd() + "\n\n![${alt}](<${linkedImage}>)\n"
        }
        val document = createDocumentRecord(markdown, "收集箱")
        KhmdShareInbox.complete(item)
        document
      }.onSuccess { document ->
        promise.resolve(metadata(document))
      }.onFailure { error ->
        createdImages.forEach { path -> runCatching { imageFile(path).delete() } }
        promise.reject("SHARE_INBOX_FAILED", error.message, error)
      }
    }.apply {
      name = "khmd-share-consume"
      start()
    }
  }

  @ReactMethod
  fun importDocument(folderPath: String, promise: Promise) {
    val activity = reactApplicationContext.currentActivity
    if (activity == null) {
      promise.reject("DOCUMENT_IMPORT_FAILED", "当前界面不可用")
      return
    }
    if (isPickerBusy()) {
      promise.reject("DOCUMENT_PICKER_BUSY", "已有文件操作正在进行")
      return
    }
    // The folder is checked before the picker opens, so an invalid path is rejected without user
    // interaction.
    val targetFolder = try {
      KhmdWorkspacePolicy.normalizeFolderPath(folderPath)
    } catch (error: Throwable) {
      promise.reject("DOCUMENT_IMPORT_FAILED", error.message, error)
      return
    }
    pendingImport = PendingDocumentImport(promise, targetFolder)
    runCatching {
      val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        type = "text/markdown"
        putExtra(
          Intent.EXTRA_MIME_TYPES,
          arrayOf("text/markdown", "text/plain", "application/octet-stream")
        )
      }
      activity.startActivityForResult(intent, REQUEST_IMPORT_MARKDOWN)
    }.onFailure { error ->
      pendingImport = null
      promise.reject("DOCUMENT_IMPORT_FAILED", error.message, error)
    }
  }

  @ReactMethod
  fun exportDocument(fileName: String, suggestedName: String, promise: Promise) {
    val activity = reactApplicationContext.currentActivity
    if (activity == null) {
      promise.reject("DOCUMENT_EXPORT_FAILED", "当前界面不可用")
      return
    }
    if (isPickerBusy()) {
      promise.reject("DOCUMENT_PICKER_BUSY", "已有文件操作正在进行")
      return
    }
    runCatching {
      val source = validatedFile(fileName)
      if (!source.exists()) throw IllegalArgumentException("文档不存在")
      // Set only after the source file is confirmed to exist.
      pendingExport = PendingExport(source, promise)
      val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        type = "text/markdown"
        putExtra(Intent.EXTRA_TITLE, safeExportName(suggestedName))
      }
      activity.startActivityForResult(intent, REQUEST_EXPORT_MARKDOWN)
    }.onFailure { error ->
      pendingExport = null
      promise.reject("DOCUMENT_EXPORT_FAILED", error.message, error)
    }
  }

  companion object {
    private const val REQUEST_IMPORT_MARKDOWN = 4101
    private const val REQUEST_EXPORT_MARKDOWN = 4102
    private const val REQUEST_EXPORT_WORKSPACE = 4105
    private const val REQUEST_RESTORE_WORKSPACE = 4106
    /**
     * 5 × 1024 × 1024 bytes, the "5 MB" named in the error message.
     */
    private const val DOCUMENT_IMPORT_LIMIT_BYTES = 5_242_880L
  }
}
