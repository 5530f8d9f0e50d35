package com.dorsania.khmarkdown

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AtomicFile
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong

class KhmdDocumentsModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    private var pendingImport: PendingDocumentImport? = null
    private var pendingExport: PendingExport? = null
    private var pendingImage: PendingImage? = null
    private var pendingCapture: PendingCapture? = null
    private var pendingWorkspaceExport: PendingWorkspaceOperation? = null
    private var pendingWorkspaceImport: PendingWorkspaceOperation? = null
    private val searchGeneration = AtomicLong(0L)

    private val database by lazy {
        KhmdDatabase(reactApplicationContext).also { it.ensureReady() }
    }

    private val preferences by lazy {
        reactApplicationContext.getSharedPreferences("editor_settings", Context.MODE_PRIVATE)
    }

    private val activityListener =
        object : BaseActivityEventListener() {
            override fun onActivityResult(
                activity: Activity,
                requestCode: Int,
                resultCode: Int,
                data: Intent?,
            ) {
                when (requestCode) {
                    IMPORT_DOCUMENT_REQUEST -> finishImport(resultCode, data?.data)
                    EXPORT_DOCUMENT_REQUEST -> finishExport(resultCode, data?.data)
                    IMPORT_IMAGE_REQUEST -> finishImageImport(resultCode, data?.data)
                    CAPTURE_IMAGE_REQUEST -> finishImageCapture(resultCode)
                    EXPORT_WORKSPACE_REQUEST -> finishWorkspaceExport(resultCode, data?.data)
                    IMPORT_WORKSPACE_REQUEST -> finishWorkspaceImport(resultCode, data?.data)
                }
            }
        }

    init {
        reactContext.addActivityEventListener(activityListener)
    }

    override fun getName(): String = "KhmdDocuments"

    private fun settingsMap() = Arguments.createMap().apply {
        putString("theme", preferences.getString("theme", "system") ?: "system")
        putInt("fontSize", preferences.getInt("font_size", 16))
        putDouble("lineHeight", java.lang.Double.longBitsToDouble(preferences.getLong("line_height", java.lang.Double.doubleToRawLongBits(1.67))))
        putInt("previewWidth", preferences.getInt("preview_width", 680))
    }

    private fun documentsDir(): File {
        val directory = File(reactApplicationContext.filesDir, "documents")
        if (!directory.exists() && !directory.mkdirs()) {
            throw IllegalStateException("无法创建本地文档目录")
        }
        return directory
    }

    private fun draftsDir(): File {
        val directory = File(reactApplicationContext.filesDir, "drafts")
        if (!directory.exists() && !directory.mkdirs()) {
            throw IllegalStateException("")
        }
        return directory
    }

    private fun imagesDir(): File {
        val directory = File(reactApplicationContext.filesDir, "images")
        if (!directory.exists() && !directory.mkdirs()) {
            throw IllegalStateException("")
        }
        return directory
    }

    private fun revisionsDir(): File {
        val directory = File(reactApplicationContext.filesDir, "revisions")
        if (!directory.exists() && !directory.mkdirs()) {
            throw IllegalStateException("无法创建本地修订目录")
        }
        return directory
    }

    private fun assetRevisionsDir(): File {
        val directory = File(reactApplicationContext.filesDir, "asset-revisions")
        if (!directory.exists() && !directory.mkdirs()) {
            throw IllegalStateException("无法创建图片同步修订目录")
        }
        return directory
    }

    private fun trashDir(): File {
        val directory = File(reactApplicationContext.filesDir, "trash")
        if (!directory.exists() && !directory.mkdirs()) {
            throw IllegalStateException("")
        }
        return directory
    }

    private fun validatedFile(fileName: String): File {
        if (!SAFE_NAME.matches(fileName)) {
            throw IllegalArgumentException("非法文档名称")
        }
        return File(documentsDir(), fileName)
    }

    private fun validatedDraft(fileName: String): File {
        if (!SAFE_NAME.matches(fileName)) {
            throw IllegalArgumentException("非法文档名称")
        }
        return File(draftsDir(), fileName)
    }

    private fun safeExportName(value: String): String {
        val cleaned = UNSAFE_EXPORT_NAME.replace(value, "_")
            .trim()
            .trimEnd(*charArrayOf())
            .take(96)
            .ifBlank { "" }
        return if (cleaned.endsWith("", ignoreCase = true)) cleaned else "$cleaned"
    }

    private fun safeDisplayTitle(value: String): String {
        val cleaned = value.map { character ->
            if (character.code < 0x20 || character.code == 0x7F) ' ' else character
        }.joinToString("").trim().take(120)
        require(cleaned.isNotBlank()) { "文档名称不能为空" }
        return cleaned
    }

    private fun folderMap(folder: WorkspaceFolder) = Arguments.createMap().apply {
        putString("path", folder.path)
        putString("name", folder.name)
        putDouble("createdAt", folder.createdAt.toDouble())
        putDouble("updatedAt", folder.updatedAt.toDouble())
    }

    private fun archiveStatsMap(stats: WorkspaceArchiveStats, uri: Uri? = null) = Arguments.createMap().apply {
        putInt("documents", stats.documents)
        putInt("images", stats.images)
        putInt("folders", stats.folders)
        putDouble("totalBytes", stats.totalBytes.toDouble())
        putInt("conflicts", stats.conflicts)
        if (uri != null) {
            putString("uri", uri.toString())
        }
    }

    private fun ensureFolderParents(path: String) {
        val normalizedPath = KhmdWorkspacePolicy.normalizeFolderPath(path)
        if (normalizedPath.isBlank()) return
        val now = System.currentTimeMillis()
        var cursor = ""
        normalizedPath.split(*charArrayOf()).forEach { segment ->
            cursor = if (cursor.isBlank()) segment else "$cursor/$segment"
            database.ensureFolder(cursor, now)
        }
    }

    private fun uniqueLogicalPath(
        folderPath: String,
        title: String,
        excludingFileName: String? = null,
    ): String {
        val normalizedFolder = KhmdWorkspacePolicy.normalizeFolderPath(folderPath)
        val baseName = KhmdWorkspacePolicy.safeDocumentName(title)
        val stem = baseName.removeSuffix("")
        for (index in 0 until 10_000) {
            val candidateName = if (index == 0) baseName else "$stem-$index"
            val candidatePath = if (normalizedFolder.isBlank()) {
                candidateName
            } else {
                "$normalizedFolder/$candidateName"
            }
            if (database.findByLogicalPath(candidatePath, excludingFileName) == null) {
                return candidatePath
            }
        }
        throw IllegalStateException("目标文件夹中的重名文档过多")
    }

    private fun isPickerBusy(): Boolean =
        pendingImport != null ||
            pendingExport != null ||
            pendingImage != null ||
            pendingCapture != null ||
            pendingWorkspaceExport != null ||
            pendingWorkspaceImport != null

    private fun imageExtension(mimeType: String): String = when (mimeType.lowercase(Locale.ROOT)) {
        "image/jpeg" -> "jpg"
        "image/png" -> "png"
        "image/webp" -> ""
        "image/gif" -> "gif"
        "image/avif" -> "avif"
        "image/heic", "image/heif" -> "heic"
        "image/bmp", "image/x-ms-bmp" -> "bmp"
        else -> throw IllegalArgumentException("")
    }

    private fun normalizedStoredMimeType(mimeType: String): String =
        when (mimeType.lowercase(Locale.ROOT)) {
            "image/avif", "image/heic", "image/heif",
            "image/bmp", "image/x-ms-bmp" -> "image/png"
            else -> mimeType.lowercase(Locale.ROOT)
        }

    private fun imageFile(markdownPath: String): File {
        // Local image paths live under images/; synced asset paths map to their migrated copy.
        if (SAFE_IMAGE_PATH.matches(markdownPath)) {
            val file = File(reactApplicationContext.filesDir, markdownPath)
            require(file.parentFile?.canonicalFile == imagesDir().canonicalFile) {
                ""
            }
            return file
        }
        require(KhmdSyncPathPolicy.isSafeAssetPath(markdownPath)) { "" }
        val record = database.findAsset(markdownPath) ?: throw IllegalArgumentException("")
        val migratedRoot = File(reactApplicationContext.filesDir, "migrated-assets")
        migratedRoot.mkdirs()
        val rootPath = migratedRoot.canonicalFile
        val target = File(
            rootPath,
            KhmdSyncPathPolicy.migratedAssetFileName(record.objectId, markdownPath),
        ).canonicalFile
        require(target.parentFile == rootPath) { "" }
        return target
    }

    private fun copyUriAtomically(uri: Uri, file: File): Int {
        val input = reactApplicationContext.contentResolver.openInputStream(uri)
            ?: throw IllegalArgumentException("无法读取所选图片")
        val atomicFile = AtomicFile(file)
        val output = atomicFile.startWrite()
        return try {
            val copied = input.use {
                var remaining = MAX_IMAGE_BYTES
                val buffer = ByteArray(32768)
                var total = 0
                var count = it.read(buffer)
                while (count >= 0) {
                    total += count
                    remaining -= count
                    if (remaining < 0) throw IllegalArgumentException("单张图片不能超过 25 MB")
                    output.write(buffer, 0, count)
                    count = it.read(buffer)
                }
                total
            }
            output.flush()
            output.fd.sync()
            atomicFile.finishWrite(output)
            copied
        } catch (error: Throwable) {
            atomicFile.failWrite(output)
            throw error
        }
    }

    private fun copyFileAtomically(source: File, target: File): Int {
        val atomicFile = AtomicFile(target)
        val output = atomicFile.startWrite()
        return try {
            source.inputStream().use { input ->
                input.copyTo(output, 32768)
            }
            output.flush()
            output.fd.sync()
            atomicFile.finishWrite(output)
            target.length().toInt()
        } catch (error: Throwable) {
            atomicFile.failWrite(output)
            throw error
        }
    }

    companion object {
        private const val IMPORT_DOCUMENT_REQUEST = 4101
        private const val EXPORT_DOCUMENT_REQUEST = 4102
        private const val IMPORT_IMAGE_REQUEST = 4103
        private const val CAPTURE_IMAGE_REQUEST = 4104
        private const val EXPORT_WORKSPACE_REQUEST = 4105
        private const val IMPORT_WORKSPACE_REQUEST = 4106
        private const val MAINTENANCE_INTERVAL_MILLIS = 6L * 60L * 60L * 1000L
        private const val TRASH_RETENTION_MILLIS = 30L * 24L * 60L * 60L * 1000L
        private const val ORPHAN_GRACE_MILLIS = 24L * 60L * 60L * 1000L
        private const val OPTIMIZED_LONG_EDGE = 2048
        private const val MAX_IMAGE_PIXELS = 80_000_000L
        private const val MAX_DOCUMENT_BYTES = 5 * 1024 * 1024
        private const val MAX_IMAGE_BYTES = 25 * 1024 * 1024
        private const val MAX_PLATFORM_HTML_BYTES = 10 * 1024 * 1024
        private const val MAX_REMOTE_REDIRECTS = 5
        private const val REMOTE_CONNECT_TIMEOUT_MILLIS = 10_000
        private const val REMOTE_READ_TIMEOUT_MILLIS = 20_000
        private val UNSAFE_EXPORT_NAME = Regex("")
        private val SAFE_NAME = Regex("")
        private val SAFE_IMAGE_PATH = Regex("^images/img-[0-9]+-[0-9a-f]{8}\\.(png|jpg|gif|webp)$")
        private val SAFE_REVISION_NAME =
            Regex("")
        private val SAFE_ASSET_REVISION_NAME = Regex("^asset-[0-9a-fA-F-]{36}\\.bin$")
        private val IMAGE_MARKDOWN_LINE = Regex("^!\\[(?:\\\\.|[^]])*]\\(.+\\)$")
        private val IMAGE_REFERENCE = Regex("(?:(?:\\.\\./)*)images/img-[0-9]+-[0-9a-f]{8}\\.(?:png|jpg|gif|webp)", RegexOption.IGNORE_CASE)
    }
}
