package com.dorsania.khmarkdown

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.nio.charset.StandardCharsets
import java.util.UUID

class KhmdDocumentsModule(
    reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
    /**
     * Each slot holds at most one outstanding promise, which the matching activity result
     * resolves.
     */
    private var pendingCapture: PendingCapture? = null
    private var pendingExport: PendingExport? = null
    private var pendingImage: PendingImage? = null
    private var pendingImport: PendingDocumentImport? = null
    private var pendingWorkspaceExport: PendingWorkspaceOperation? = null
    private var pendingWorkspaceImport: PendingWorkspaceOperation? = null
    private val activityListener = object : ActivityEventListener {
        override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
            handleActivityResult(requestCode, resultCode, data)
        }

        override fun onNewIntent(intent: Intent) = Unit
    }

    init {
        // Registered once per module and removed in invalidate.
        reactContext.addActivityEventListener(activityListener)
    }

    @ReactMethod
    fun shareDocument(fileName: String, suggestedName: String, promise: Promise) {
        val activity = reactApplicationContext.currentActivity
        if (activity == null) {
            promise.reject("DOCUMENT_SHARE_FAILED", "当前界面不可用")
            return
        }
        runCatching {
            val source = validatedFile(fileName)
            if (!source.exists()) {
                throw IllegalArgumentException("文档不存在")
            }
            val directory = File(reactApplicationContext.cacheDir, "khmd-share").apply {
                if (!exists() && !mkdirs()) {
                    throw IllegalStateException("无法创建分享缓存")
                }
            }
            // Earlier share copies are cleared first, so the directory holds only the current
            // share.
            directory.listFiles()?.forEach { it.delete() }
            val shareFile = File(directory, safeExportName(suggestedName))
            source.inputStream().use { input ->
                shareFile.outputStream().use { output -> input.copyTo(output) }
            }
            val uri = FileProvider.getUriForFile(
                reactApplicationContext,
                "com.dorsania.khmarkdown.fileprovider",
                shareFile,
            )
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/markdown"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Setting the URI as clip data as well as EXTRA_STREAM lets the read grant below
                // reach the app picked in the chooser.
                clipData = ClipData.newUri(
                    reactApplicationContext.contentResolver,
                    shareFile.name,
                    uri,
                )
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            activity.startActivity(Intent.createChooser(shareIntent, "分享 Markdown 文档"))
        }
            .onSuccess { promise.resolve(true) }
            .onFailure { promise.reject("DOCUMENT_SHARE_FAILED", it.message, it) }
    }

    @ReactMethod
    fun copyPlatformContent(label: String, plainText: String, html: String?, promise: Promise) {
        runCatching {
            // Limits count UTF-8 bytes, not characters: 2,000,000 CJK characters take 3 bytes
            // each, 6,000,000 bytes in all, and exceed the 5 MB (5,242,880-byte) plain-text cap.
            require(plainText.toByteArray(StandardCharsets.UTF_8).size <= 5 * 1024 * 1024) {
                "平台正文超过 5 MB，无法安全复制"
            }
            if (html != null) {
                require(html.toByteArray(StandardCharsets.UTF_8).size <= 10 * 1024 * 1024) {
                    "平台富文本超过 10 MB，无法安全复制"
                }
            }
            val clip = khmdPlatformClipData(label, plainText, html)
            reactApplicationContext.getSystemService(ClipboardManager::class.java).setPrimaryClip(clip)
        }
            .onSuccess { promise.resolve(true) }
            .onFailure { promise.reject("PLATFORM_COPY_FAILED", it.message, it) }
    }

    @ReactMethod
    fun pickImage(mode: String, promise: Promise) {
        val activity = reactApplicationContext.currentActivity
        if (activity == null) {
            promise.reject("IMAGE_IMPORT_FAILED", "当前界面不可用")
            return
        }
        if (isPickerBusy()) {
            promise.reject("DOCUMENT_PICKER_BUSY", "已有文件操作正在进行")
            return
        }
        if (mode !in setOf("original", "optimized")) {
            promise.reject("IMAGE_IMPORT_FAILED", "非法图片导入模式")
            return
        }
        // Set before launch for the same reason, and cleared again if the launch throws.
        pendingImage = PendingImage(promise, mode)
        runCatching {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "image/*"
                putExtra(
                    Intent.EXTRA_MIME_TYPES,
                    arrayOf("image/png", "image/jpeg", "image/gif", "image/webp", "image/bmp", "image/heic", "image/heif", "image/avif"),
                )
            }
            activity.startActivityForResult(intent, imageRequestCode)
        }
            .onFailure {
                pendingImage = null
                promise.reject("IMAGE_IMPORT_FAILED", it.message, it)
            }
    }

    @ReactMethod
    fun captureImage(promise: Promise) {
        val activity = reactApplicationContext.currentActivity
        if (activity == null) {
            promise.reject("IMAGE_CAPTURE_FAILED", "当前界面不可用")
            return
        }
        if (isPickerBusy()) {
            promise.reject("DOCUMENT_PICKER_BUSY", "已有文件操作正在进行")
            return
        }
        val directory = File(reactApplicationContext.cacheDir, "khmd-camera").apply { mkdirs() }
        // Older captures are wiped before each new one. The busy check above keeps this from
        // deleting a capture that is still pending.
        directory.listFiles()?.forEach { it.delete() }
        val output = File(directory, "capture-${UUID.randomUUID()}.jpg")
        runCatching {
            if (!output.createNewFile()) {
                throw IllegalStateException("无法创建拍照临时文件")
            }
            val uri = FileProvider.getUriForFile(
                reactApplicationContext,
                "com.dorsania.khmarkdown.fileprovider",
                output,
            )
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, uri)
                clipData = ClipData.newRawUri("khMarkdown camera", uri)
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // The camera app is checked before the pending slot is set. If none exists, onFailure
            // deletes the empty file and no result is awaited.
            require(intent.resolveActivity(reactApplicationContext.packageManager) != null) { "未找到可用的相机应用" }
            // This is set before launch so the activity result can find its promise and file.
            pendingCapture = PendingCapture(promise, output)
            activity.startActivityForResult(intent, cameraRequestCode)
        }
            .onFailure {
                pendingCapture = null
                output.delete()
                promise.reject("IMAGE_CAPTURE_FAILED", it.message, it)
            }
    }

    @ReactMethod
    fun downloadRemoteImage(url: String, mode: String, promise: Promise) {
        if (mode !in setOf("original", "optimized")) {
            promise.reject("REMOTE_IMAGE_FAILED", "非法图片导入模式")
            return
        }
        // Download and storage run off the calling thread. The temporary file is deleted in every
        // outcome, success or failure.
        Thread {
            var temporary: File? = null
            try {
                temporary = downloadRemoteImageToTemporary(url)
                val stored = storeTemporaryImage(temporary, mode)
                promise.resolve(imageResultMap(stored))
            } catch (error: Throwable) {
                promise.reject("REMOTE_IMAGE_FAILED", error.message, error)
            } finally {
                temporary?.delete()
            }
        }.apply {
            name = "khmd-remote-image"
            start()
        }
    }

    @ReactMethod
    fun resolveImageAsset(markdownPath: String, promise: Promise) {
        runCatching {
            val file = imageFile(markdownPath)
            if (!file.exists() || !file.isFile) {
                throw IllegalArgumentException("图片资源不存在")
            }
            FileProvider.getUriForFile(
                reactApplicationContext,
                "com.dorsania.khmarkdown.fileprovider",
                file,
            ).toString()
        }
            .onSuccess(promise::resolve)
            .onFailure { promise.reject("IMAGE_RESOLVE_FAILED", it.message, it) }
    }

    @ReactMethod
    fun listImageAssets(promise: Promise) {
        runCatching {
            // A null result means the reference scan was incomplete. Listing stops rather than
            // report reference counts that could be too low.
            val references = imageReferenceOwners()
                ?: throw IllegalStateException("无法完整扫描图片引用，已停止资源操作")
            val result = Arguments.createArray()
            // Only files whose name fits SAFE_IMAGE_PATH are listed. Anything else in the
            // directory is ignored.
            imagesDir().listFiles { file ->
                file.isFile && SAFE_IMAGE_PATH.matches("images/${file.name}")
            }
                .orEmpty()
                .sortedByDescending { it.lastModified() }
                .forEach { file ->
                    val markdownPath = "images/${file.name}"
                    // An unreadable image still appears in the list, with valid false, width and
                    // height 0, and a MIME type guessed from its extension.
                    val metadata = runCatching { inspectImage(file) }.getOrNull()
                    result.pushMap(Arguments.createMap().apply {
                        putString("markdownPath", markdownPath)
                        putString("previewUri", FileProvider.getUriForFile(
                            reactApplicationContext,
                            "com.dorsania.khmarkdown.fileprovider",
                            file,
                        ).toString())
                        putString("mimeType", metadata?.first ?: when (file.extension.lowercase()) {
                            "png" -> "image/png"
                            "jpg" -> "image/jpeg"
                            "gif" -> "image/gif"
                            "webp" -> "image/webp"
                            else -> "application/octet-stream"
                        })
                        // Sizes and times are sent as doubles because the bridge has no long type.
                        putDouble("size", file.length().toDouble())
                        putInt("width", metadata?.second ?: 0)
                        putInt("height", metadata?.third ?: 0)
                        putInt("referenceCount", references[markdownPath.lowercase()]?.size ?: 0)
                        putBoolean("valid", metadata != null)
                        putDouble("updatedAt", file.lastModified().toDouble())
                    })
                }
            result
        }
            .onSuccess(promise::resolve)
            .onFailure { promise.reject("IMAGE_ASSET_LIST_FAILED", it.message, it) }
    }

    @ReactMethod
    fun deleteImageAsset(markdownPath: String, promise: Promise) {
        runCatching {
            // An incomplete scan blocks deletion, so an image still in use is never removed on
            // partial information.
            val references = imageReferenceOwners()
                ?: throw IllegalStateException("无法完整扫描图片引用，已停止删除")
            // Reference keys are lowercase, so the lookup lowercases the path too.
            if (!references[markdownPath.lowercase()].isNullOrEmpty()) {
                throw IllegalArgumentException("图片仍被 Markdown、草稿或历史修订引用，不能删除")
            }
            val file = imageFile(markdownPath)
            // A file that is already missing counts as deleted, so repeating the call succeeds.
            if (file.exists() && !file.delete()) {
                throw IllegalStateException("无法删除图片资源")
            }
            // A sync is queued only after the file has actually been removed.
            KhmdSyncScheduler.enqueue(reactApplicationContext)
        }
            .onSuccess { promise.resolve(true) }
            .onFailure { promise.reject("IMAGE_ASSET_DELETE_FAILED", it.message, it) }
    }

    /**
     * Every pending picker promise is rejected so callers are not left waiting. The listener is
     * removed and the database closed before the superclass runs.
     */
    override fun invalidate() {
        reactApplicationContext.removeActivityEventListener(activityListener)
        pendingImport?.promise?.reject("DOCUMENT_PICKER_CLOSED", "应用已关闭")
        pendingExport?.promise?.reject("DOCUMENT_PICKER_CLOSED", "应用已关闭")
        pendingImage?.promise?.reject("DOCUMENT_PICKER_CLOSED", "应用已关闭")
        pendingCapture?.promise?.reject("DOCUMENT_PICKER_CLOSED", "应用已关闭")
        pendingWorkspaceExport?.promise?.reject("DOCUMENT_PICKER_CLOSED", "应用已关闭")
        pendingWorkspaceImport?.promise?.reject("DOCUMENT_PICKER_CLOSED", "应用已关闭")
        pendingImport = null
        pendingExport = null
        pendingImage = null
        // The camera temp file is deleted before its slot is cleared, because clearing it loses
        // the only reference to the file.
        pendingCapture?.temporary?.delete()
        pendingCapture = null
        pendingWorkspaceExport = null
        pendingWorkspaceImport = null
        getDatabase().close()
        super.invalidate()
    }

    companion object {
        /**
         * These codes tell apart the results that handleActivityResult receives.
         */
        private const val imageRequestCode = 4103
        private const val cameraRequestCode = 4104
        /**
         * Matches paths such as "images/img-42-0a1b2c3d.png": decimal digits, then exactly eight
         * lowercase hex characters, then one of four extensions.
         */
        private val SAFE_IMAGE_PATH = Regex("^images/img-[0-9]+-[0-9a-f]{8}\\.(png|jpg|gif|webp)$")
    }
}
