package com.dorsania.khmarkdown

import android.app.Activity
import android.net.Uri
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.WritableMap
import java.io.File
import java.io.FileInputStream
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

// This part of KhmdDocumentsModule covers handling of activity results for import,
// export and image capture, storing and optimizing images, deriving document titles
// and index records, and local cleanup.
// Members used here that other parts declare:
//   private fun getDatabase(): KhmdDatabase
//   private fun documentsDir(): File
//   private fun draftsDir(): File
//   private fun imagesDir(): File
//   private fun revisionsDir(): File
//   private fun assetRevisionsDir(): File
//   private fun trashDir(): File
//   private fun validatedDraft(fileName: String): File
//   private fun imageExtension(mimeType: String): String
//   private fun normalizedStoredMimeType(mimeType: String): String
//   private fun imageFile(markdownPath: String): File
//   private fun copyUriAtomically(uri: Uri, file: File): Int
//   private fun copyFileAtomically(source: File, target: File): Int
//   private fun inspectImage(file: File): Triple<String, Int, Int>
//   private fun optimizeStaticImage(source: File, target: File, sourceMimeType: String, outputMimeType: String, width: Int, height: Int, originalSize: Int): ProcessedImage
//   private fun readUriWithLimit(uri: Uri): String
//   private fun recordLocalPut(file: File, content: String? = null): IndexedDocument
//   private fun metadata(file: File, content: String, deletedAt: Long?): WritableMap
//   private fun metadata(record: IndexedDocument): WritableMap
//   private fun createDocumentRecord(content: String, folderPath: String): IndexedDocument
//   private class PendingCapture
//   private class PendingDocumentImport
//   private class PendingExport
//   private class PendingImage
//   private class ProcessedImage
//   private class StoredImage
class KhmdDocumentsModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  companion object {
    private const val MAX_IMAGE_BYTES = 25 * 1024 * 1024
    private val SAFE_IMAGE_PATH = Regex("^images/img-[0-9]+-[0-9a-f]{8}\\.(png|jpg|gif|webp)$")
    private val SAFE_REVISION_NAME = Regex("^rev-[0-9a-fA-F-]{36}\\.md$")
    private val SAFE_ASSET_REVISION_NAME = Regex("^asset-[0-9a-fA-F-]{36}\\.bin$")
    /**
     * A line made only of an image embed, such as "![alt](images/x.png)". It is skipped when
     * choosing a title.
     */
    private val IMAGE_MARKDOWN_LINE = Regex("^!\\[(?:\\\\.|[^]])*]\\(.+\\)$")
    private const val THIRTY_DAYS_MS = 30L * 24L * 60L * 60L * 1000L
    /**
     * Accepts any number of leading "../" segments and any letter case. Each match is
     * canonicalized before it is counted.
     */
    private val IMAGE_REFERENCE = Regex(
      "(?:(?:\\.\\./)*)images/img-[0-9]+-[0-9a-f]{8}\\.(?:png|jpg|gif|webp)",
      RegexOption.IGNORE_CASE,
    )
  }

  private var pendingImport: PendingDocumentImport? = null
  private var pendingExport: PendingExport? = null
  private var pendingImage: PendingImage? = null

  private var pendingCapture: PendingCapture? = null

  private fun finishImport(resultCode: Int, uri: Uri?) {
    val pending = pendingImport ?: return
    // Cleared before resolving, so a repeated activity result finds nothing pending and cannot
    // settle the same promise twice.
    pendingImport = null
    if (resultCode != Activity.RESULT_OK || uri == null) {
      pending.promise.resolve(null)
      return
    }
    try {
      val content = readUriWithLimit(uri)
      pending.promise.resolve(metadata(createDocumentRecord(content, pending.folderPath)))
    } catch (error: Throwable) {
      pending.promise.reject("DOCUMENT_IMPORT_FAILED", error.message, error)
    }
  }

  private fun finishExport(resultCode: Int, uri: Uri?) {
    val pending = pendingExport ?: return
    pendingExport = null
    if (resultCode != Activity.RESULT_OK || uri == null) {
      pending.promise.resolve(null)
      return
    }
    try {
      // Opened in "w" mode. A null stream is turned into an error rather than a silent success.
      reactApplicationContext.contentResolver.openOutputStream(uri, "w")?.use { output ->
        FileInputStream(pending.file).use { input -> input.copyTo(output) }
      } ?: throw IllegalArgumentException("无法写入所选位置")
      pending.promise.resolve(uri.toString())
    } catch (error: Throwable) {
      pending.promise.reject("DOCUMENT_EXPORT_FAILED", error.message, error)
    }
  }

  private fun storeTemporaryImage(temporary: File, mode: String): StoredImage {
    val sourceSize = temporary.length()
    // Empty files are rejected as well as files over 26,214,400 bytes. This bound also keeps the
    // later toInt() conversions in range.
    require(sourceSize in 1..MAX_IMAGE_BYTES) { "单张图片不能超过 ${MAX_IMAGE_BYTES / 1024 / 1024} MB" }
    val (sourceMimeType, width, height) = inspectImage(temporary)
    val outputMimeType = normalizedStoredMimeType(sourceMimeType)
    val extension = imageExtension(outputMimeType)
    // The name must match SAFE_IMAGE_PATH: decimal milliseconds plus the first 8 hex characters of
    // a random UUID. Cleanup never considers images outside that pattern.
    val fileName = "img-${System.currentTimeMillis()}-${UUID.randomUUID().toString().take(8)}.$extension"
    val markdownPath = "images/$fileName"
    val target = imageFile(markdownPath)
    try {
      // Images are copied as they are unless the stored type differs or an optimized
      // JPEG/PNG is requested.
      val shouldOptimize = outputMimeType != sourceMimeType ||
        (mode == "optimized" && sourceMimeType in setOf("image/jpeg", "image/png"))
      val processed = if (shouldOptimize) {
        optimizeStaticImage(temporary, target, sourceMimeType, outputMimeType, width, height, sourceSize.toInt())
      } else {
        ProcessedImage(
          mimeType = sourceMimeType,
          size = copyFileAtomically(temporary, target),
          originalSize = sourceSize.toInt(),
          width = width,
          height = height,
          optimized = false,
          privacyCleaned = false,
        )
      }
      // The authority string must match the FileProvider declared for the app, or this call
      // throws.
      val previewUri = FileProvider.getUriForFile(
        reactApplicationContext,
        "com.dorsania.khmarkdown.fileprovider",
        target,
      )
      val stored = StoredImage(markdownPath, previewUri, processed)
      // Sync is scheduled only after the image is written and its preview URI has been resolved.
      KhmdSyncScheduler.enqueue(reactApplicationContext)
      return stored
    } catch (error: Throwable) {
      target.delete()
      throw error
    }
  }

  private fun imageResultMap(stored: StoredImage):
    WritableMap = Arguments.createMap().apply {
    putString("markdownPath", stored.markdownPath)
    putString("previewUri", stored.previewUri.toString())
    putString("mimeType", stored.processed.mimeType)
    putDouble("size", stored.processed.size.toDouble())
    putDouble("originalSize", stored.processed.originalSize.toDouble())
    putInt("width", stored.processed.width)
    putInt("height", stored.processed.height)
    putBoolean("optimized", stored.processed.optimized)
    putBoolean("privacyCleaned", stored.processed.privacyCleaned)
  }

  private fun finishImageImport(resultCode: Int, uri: Uri?) {
    val pending = pendingImage ?: return
    pendingImage = null
    if (resultCode != Activity.RESULT_OK || uri == null) {
      pending.promise.resolve(null)
      return
    }
    var temporary: File? = null
    try {
      val cacheDir = File(reactApplicationContext.cacheDir, "khmd-image-import").apply { mkdirs() }
      temporary = File(cacheDir, "image-${UUID.randomUUID()}.tmp")
      copyUriAtomically(uri, temporary)
      val stored = storeTemporaryImage(temporary, pending.mode)
      pending.promise.resolve(imageResultMap(stored))
    } catch (error: Throwable) {
      pending.promise.reject("IMAGE_IMPORT_FAILED", error.message, error)
    } finally {
      // Null when the failure happened before the temporary file was named. Otherwise the copy is
      // removed whatever the outcome.
      temporary?.delete()
    }
  }

  private fun finishImageCapture(resultCode: Int) {
    val pending = pendingCapture ?: return
    pendingCapture = null
    if (resultCode != Activity.RESULT_OK) {
      // The camera's temporary file is discarded on cancel too, not only after it has been stored.
      pending.temporary.delete()
      pending.promise.resolve(null)
      return
    }
    try {
      val stored = storeTemporaryImage(pending.temporary, "optimized")
      pending.promise.resolve(imageResultMap(stored))
    } catch (error: Throwable) {
      pending.promise.reject("IMAGE_CAPTURE_FAILED", error.message, error)
    } finally {
      pending.temporary.delete()
    }
  }

  private fun titleOf(file: File, content: String? = null): String {
    val firstMeaningfulLine = if (content != null) {
      content.lineSequence()
        .map { it.trim() }
        .firstOrNull { it.isNotBlank() && !IMAGE_MARKDOWN_LINE.matches(it) }
        .orEmpty()
    } else {
      file.useLines(Charsets.UTF_8) { lines ->
        lines
          .map { it.trim() }
          .firstOrNull { it.isNotBlank() && !IMAGE_MARKDOWN_LINE.matches(it) }
          .orEmpty()
      }
    }
    // Strips one leading heading marker, so "## Notes" becomes "Notes". A blank result falls back
    // to the placeholder title.
    return firstMeaningfulLine
      .replace(Regex("^#{1,6}\\s+"), "")
      .trim()
      .ifBlank { "未命名文档" }
  }

  private fun indexedRecord(
    file: File,
    content: String? = null,
    deletedAt: Long? = null,
  ): IndexedDocument = getDatabase().upsert(
    IndexedDocument(
      file.name,
      titleOf(file, content),
      null,
      file.lastModified(),
      content?.toByteArray(StandardCharsets.UTF_8)?.size?.toLong() ?: file.length(),
      deletedAt,
    ),
  )

  private fun sha256(content: String): String {
    val digest = MessageDigest.getInstance("SHA-256")
      .digest(content.toByteArray(StandardCharsets.UTF_8))
    // Produces 64 lowercase hex characters, two per digest byte.
    return digest.joinToString("") { "%02x".format(it) }
  }

  private fun removeStaleSnapshots(fileNames: List<String>) {
    for (name in fileNames) {
      // Only names in the revision format are deleted, so a listed name cannot point outside
      // revisionsDir().
      if (SAFE_REVISION_NAME.matches(name)) File(revisionsDir(), name).delete()
    }
  }

  private fun imageReferenceOwners(): Map<String, Set<String>>? {
    val owners = mutableMapOf<String, MutableSet<String>>()
    sequenceOf(documentsDir(), trashDir(), draftsDir(), revisionsDir()).forEach { directory ->
      val markdownFiles = directory.listFiles()?.filter { it.isFile }.orEmpty()
      markdownFiles.forEach { file ->
        // An unreadable or oversized (over 5 MB) input makes the whole reference
        // graph unusable for deletion decisions.
        if (file.length() > 5L * 1024L * 1024L) return null
        val markdown = try {
          file.readText(Charsets.UTF_8)
        } catch (_: Throwable) {
          return null
        }
        // Owner keys are "directory/file", so the same file name in two directories counts as two
        // owners.
        val owner = "${directory.name}/${file.name}"
        IMAGE_REFERENCE.findAll(markdown).forEach { match ->
          val canonical = KhmdWorkspacePolicy.canonicalManagedImageReference(match.value)
            ?: return@forEach
          // One entry per owner, however often it references the image.
          owners.getOrPut(canonical) { mutableSetOf() }.add(owner)
        }
      }
    }
    return owners
  }

  private fun runLocalMaintenance(now: Long = System.currentTimeMillis()) {
    // Cleanup runs at most once per six hours (21,600,000 ms), as decided by the database's
    // maintenance record.
    if (!getDatabase().maintenanceDue("local_cleanup", now, 6L * 60L * 60L * 1000L)) return

    // Archived documents expire 30 days after they were deleted.
    val expiryBefore = now - THIRTY_DAYS_MS
    getDatabase().list(true)
      .filter { it.deletedAt != null && it.deletedAt <= expiryBefore }
      .forEach { record ->
        val archived = File(trashDir(), record.fileName)
        // A record is dropped only when its archived file is already gone or was just deleted. If
        // the delete fails, the draft, the index row and its snapshots are kept, so a later run
        // retries the whole record.
        if (!archived.exists() || archived.delete()) {
          validatedDraft(record.fileName).delete()
          getDatabase().remove(record.fileName)
          removeStaleSnapshots(getDatabase().pruneDocumentHistory(record.objectId))
        }
      }

    // Revisions that are no longer retained snapshots are removed once they are
    // older than 24 hours.
    val revisionGraceBefore = now - 24L * 60L * 60L * 1000L
    val referenced = getDatabase().referencedSnapshotFiles()
    revisionsDir().listFiles { file ->
      file.isFile &&
        SAFE_REVISION_NAME.matches(file.name) &&
        !referenced.contains(file.name) &&
        file.lastModified() <= revisionGraceBefore
    }?.forEach { it.delete() }

    // Asset snapshots are handled the same way as Markdown snapshots.
    val referencedAssets = getDatabase().referencedAssetSnapshotFiles()
    assetRevisionsDir().listFiles { file ->
      file.isFile &&
        SAFE_ASSET_REVISION_NAME.matches(file.name) &&
        !referencedAssets.contains(file.name) &&
        file.lastModified() <= revisionGraceBefore
    }?.forEach { it.delete() }

    // Managed images may be referenced by any document, archived document, draft or
    // revision. If any of those cannot be read, the graph is incomplete and no
    // unreferenced-looking image is deleted.
    val owners = imageReferenceOwners()
    if (owners != null) {
      imagesDir().listFiles { file ->
        file.isFile && SAFE_IMAGE_PATH.matches("images/${file.name}") &&
          !owners.containsKey("images/${file.name}".lowercase(Locale.ROOT)) &&
          file.lastModified() <= revisionGraceBefore
      }?.forEach { it.delete() }
    }
    // Marked only after every step has finished, so a throw partway through leaves cleanup due on
    // the next call.
    getDatabase().markMaintenance("local_cleanup", now)
  }
}
