/*
 * Exposes a React Native module that keeps Markdown documents as doc-<uuid>.md files under the
 * app's files directory. It indexes them in KhmdDatabase with logical folder paths, and it records
 * every local change with a revision snapshot before enqueueing KhmdSyncScheduler. Picker
 * operations (document import and export, image pick, camera capture, workspace backup and
 * restore) first store a pending promise in a field. They then launch an activity, and the shared
 * activity listener finishes them by dispatching on the request code; isPickerBusy allows one at a
 * time. Images from pickers, the camera, shares, archives and HTTPS downloads all land in a
 * temporary file first, and storeTemporaryImage checks them and writes them atomically under
 * images/. Listing, searching, moving, renaming and workspace backup or restore call
 * reconcileIndex first, which also triggers the throttled cleanup of trash, orphan snapshots and
 * unreferenced images.
 */
package com.dorsania.khmarkdown

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.provider.MediaStore
import android.util.AtomicFile
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.URI
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.HttpsURLConnection
import kotlin.math.roundToInt

/**
 * 5 MiB (5,242,880 bytes). This one cap governs document reads, writes, drafts, imports, search
 * and the image-reference scan. It is internal, so it is visible across the whole module.
 */
internal const val MAX_DOCUMENT_BYTES = 5L * 1024L * 1024L

/**
 * One instance serves every bridge call. Its pending* fields live as long as the React context,
 * and invalidate settles and clears them.
 */
@Suppress("DEPRECATION")
class KhmdDocumentsModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    /**
     * Each of these six fields is set just before its picker launches and is cleared as soon as
     * its finish handler runs or the launch throws. While any one of them is non-null,
     * isPickerBusy rejects new picker requests.
     */
    private var pendingImport: PendingDocumentImport? = null
    private var pendingExport: PendingExport? = null
    private var pendingImage: PendingImage? = null
    /**
     * This field also owns the camera output file, which is deleted on cancel, on success, on
     * failure and in invalidate.
     */
    private var pendingCapture: PendingCapture? = null
    private var pendingWorkspaceExport: PendingWorkspaceOperation? = null
    private var pendingWorkspaceImport: PendingWorkspaceOperation? = null
    /**
     * Every searchDocuments call increments this counter, blank queries included. A background
     * search compares the value it captured with the current one to detect that a newer search
     * superseded it.
     */
    private val searchGeneration = AtomicLong(0L)

    /**
     * The database is opened and prepared with ensureReady on first use. The default synchronized
     * lazy gives the bridge thread and the worker threads one shared instance, which invalidate
     * closes.
     */
    private val database by lazy {
        KhmdDatabase(reactApplicationContext).also { it.ensureReady() }
    }

    /**
     * settingsMap reads this store and saveSettings writes it; the keys are theme, font_size,
     * line_height and preview_width.
     */
    private val preferences by lazy {
        reactApplicationContext.getSharedPreferences("editor_settings", Context.MODE_PRIVATE)
    }

    /**
     * Routes each activity result to its finish handler by request code, and codes not listed are
     * ignored. Each handler returns at once when its pending field is null, so a result with no
     * matching request does nothing.
     */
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

    /**
     * The listener is registered for the module's lifetime, and invalidate removes it.
     */
    init {
        reactContext.addActivityEventListener(activityListener)
    }

    /**
     * JavaScript looks the module up under this name.
     */
    override fun getName(): String = "KhmdDocuments"

    /**
     * Builds the settings object from preferences, with these defaults: theme system, font size
     * 16, line height 1.67, preview width 680. Line height is kept as the raw bits of a Double in
     * a Long, so the default is encoded with doubleToRawLongBits and decoded back. For example,
     * saving 1.5 stores 0x3FF8000000000000, which reads back exactly as 1.5.
     */
    private fun settingsMap() = Arguments.createMap().apply {
        putString("theme", preferences.getString("theme", "system") ?: "system")
        putInt("fontSize", preferences.getInt("font_size", 16))
        putDouble("lineHeight", java.lang.Double.longBitsToDouble(preferences.getLong("line_height", java.lang.Double.doubleToRawLongBits(1.67))))
        putInt("previewWidth", preferences.getInt("preview_width", 680))
    }

    /**
     * Creates the directory on demand on every call and throws IllegalStateException if it cannot.
     * The other *Dir helpers follow the same pattern, so any caller can fail this way when storage
     * is unavailable.
     */
    private fun documentsDir(): File {
        val directory = File(reactApplicationContext.filesDir, "documents")
        if (!directory.exists() && !directory.mkdirs()) {
            throw IllegalStateException("无法创建本地文档目录")
        }
        return directory
    }

    /**
     * A draft has the same file name as its document, so a draft is found by name alone.
     */
    private fun draftsDir(): File {
        val directory = File(reactApplicationContext.filesDir, "drafts")
        if (!directory.exists() && !directory.mkdirs()) {
            throw IllegalStateException("")
        }
        return directory
    }

    /**
     * Managed images are stored here as img-<millis>-<8 hex>.<ext> and are referenced from
     * Markdown as images/<name>.
     */
    private fun imagesDir(): File {
        val directory = File(reactApplicationContext.filesDir, "images")
        if (!directory.exists() && !directory.mkdirs()) {
            throw IllegalStateException("")
        }
        return directory
    }

    /**
     * Holds the rev-<uuid>.md snapshots that recordLocalPut writes. removeStaleSnapshots and
     * runLocalMaintenance delete them.
     */
    private fun revisionsDir(): File {
        val directory = File(reactApplicationContext.filesDir, "revisions")
        if (!directory.exists() && !directory.mkdirs()) {
            throw IllegalStateException("无法创建本地修订目录")
        }
        return directory
    }

    /**
     * Only maintenance reads this directory here: it deletes asset-<uuid>.bin files that no
     * snapshot record references and that are older than the grace period.
     */
    private fun assetRevisionsDir(): File {
        val directory = File(reactApplicationContext.filesDir, "asset-revisions")
        if (!directory.exists() && !directory.mkdirs()) {
            throw IllegalStateException("无法创建图片同步修订目录")
        }
        return directory
    }

    /**
     * A trashed document keeps its file name here. restore moves it back, and purge or maintenance
     * deletes it.
     */
    private fun trashDir(): File {
        val directory = File(reactApplicationContext.filesDir, "trash")
        if (!directory.exists() && !directory.mkdirs()) {
            throw IllegalStateException("")
        }
        return directory
    }

    /**
     * Only names matching SAFE_NAME are accepted, so separators and .. never reach the resolved
     * path. For example, "../x.md" throws before any file is touched.
     */
    private fun validatedFile(fileName: String): File {
        if (!SAFE_NAME.matches(fileName)) {
            throw IllegalArgumentException("非法文档名称")
        }
        return File(documentsDir(), fileName)
    }

    /**
     * Runs the same name check as validatedFile but resolves into drafts/, so a draft and its
     * document always share a name.
     */
    private fun validatedDraft(fileName: String): File {
        if (!SAFE_NAME.matches(fileName)) {
            throw IllegalArgumentException("非法文档名称")
        }
        return File(draftsDir(), fileName)
    }

    /**
     * Replaces control characters and \ / : * ? " < > | with underscores, trims, strips trailing
     * dots and spaces, and caps the name at 96 characters. A blank result falls back to a default
     * title, and .md is appended unless it is already there. For example, "a/b: notes." becomes
     * "a_b_ notes.md". The suffix is added after the cap, so the result can reach 99 characters.
     */
    private fun safeExportName(value: String): String {
        val cleaned = UNSAFE_EXPORT_NAME.replace(value, "_")
            .trim()
            .trimEnd('.', ' ')
            .take(96)
            .ifBlank { "未命名文档" }
        return if (cleaned.endsWith(".md", ignoreCase = true)) cleaned else "$cleaned.md"
    }

    /**
     * Control characters (below 0x20, and DEL) become spaces; the text is then trimmed and cut to
     * 120 characters. A result that is blank after this throws IllegalArgumentException. For
     * example, "\tPlan\n" becomes "Plan".
     */
    private fun safeDisplayTitle(value: String): String {
        val cleaned = value.map { character ->
            if (character.code < 0x20 || character.code == 0x7F) ' ' else character
        }.joinToString("").trim().take(120)
        require(cleaned.isNotBlank()) { "文档名称不能为空" }
        return cleaned
    }

    /**
     * Timestamps are sent as doubles because the bridge map has no Long setter.
     */
    private fun folderMap(folder: WorkspaceFolder) = Arguments.createMap().apply {
        putString("path", folder.path)
        putString("name", folder.name)
        putDouble("createdAt", folder.createdAt.toDouble())
        putDouble("updatedAt", folder.updatedAt.toDouble())
    }

    /**
     * Only exports pass a uri, so only export results carry that field.
     */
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

    /**
     * Creates every ancestor of the normalized path, shortest first, all with the same timestamp.
     * For example, "a/b/c" ensures "a", then "a/b", then "a/b/c". A path that is blank after
     * normalization creates nothing.
     */
    private fun ensureFolderParents(path: String) {
        val normalizedPath = KhmdWorkspacePolicy.normalizeFolderPath(path)
        if (normalizedPath.isBlank()) return
        val now = System.currentTimeMillis()
        var cursor = ""
        normalizedPath.split('/').forEach { segment ->
            cursor = if (cursor.isBlank()) segment else "$cursor/$segment"
            database.ensureFolder(cursor, now)
        }
    }

    /**
     * Returns the first candidate path in the folder that no other document holds; the document
     * named by excludingFileName is left out of the check. The first candidate uses the base name
     * from safeDocumentName, and later ones use <stem>-1.khmd, <stem>-2.khmd and so on. For
     * example, with base name Plan.khmd, where notes/Plan.khmd and notes/Plan-1.khmd are taken,
     * the result is notes/Plan-2.khmd. The method throws after 10,000 candidates.
     */
    private fun uniqueLogicalPath(
        folderPath: String,
        title: String,
        excludingFileName: String? = null,
    ): String {
        val normalizedFolder = KhmdWorkspacePolicy.normalizeFolderPath(folderPath)
        val baseName = KhmdWorkspacePolicy.safeDocumentName(title)
        val stem = baseName.removeSuffix(".khmd")
        for (index in 0 until 10_000) {
            val candidateName = if (index == 0) baseName else "$stem-$index.khmd"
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

    /**
     * Each picker launcher checks this before storing its pending state, because the listener
     * settles exactly one field per request code.
     */
    private fun isPickerBusy(): Boolean =
        pendingImport != null ||
            pendingExport != null ||
            pendingImage != null ||
            pendingCapture != null ||
            pendingWorkspaceExport != null ||
            pendingWorkspaceImport != null

    /**
     * Maps a MIME type to the extension used in stored names and throws for anything else. Because
     * of the throw, inspectImage also calls it as a format allow-list. storeTemporaryImage passes
     * the normalized type, so stored names only ever get jpg, png, webp or gif, which is what
     * SAFE_IMAGE_PATH accepts.
     */
    private fun imageExtension(mimeType: String): String = when (mimeType.lowercase(Locale.ROOT)) {
        "image/jpeg" -> "jpg"
        "image/png" -> "png"
        "image/webp" -> "webp"
        "image/gif" -> "gif"
        "image/avif" -> "avif"
        "image/heic", "image/heif" -> "heic"
        "image/bmp", "image/x-ms-bmp" -> "bmp"
        else -> throw IllegalArgumentException("")
    }

    /**
     * AVIF, HEIC/HEIF and BMP are stored as PNG, and every other type is only lowercased. When
     * this result differs from the source type, storeTemporaryImage re-encodes the image.
     */
    private fun normalizedStoredMimeType(mimeType: String): String =
        when (mimeType.lowercase(Locale.ROOT)) {
            "image/avif", "image/heic", "image/heif",
            "image/bmp", "image/x-ms-bmp" -> "image/png"
            else -> mimeType.lowercase(Locale.ROOT)
        }

    private fun imageFile(markdownPath: String): File {
        // Local image paths live under images/; synced asset paths map to their migrated copy.
        if (SAFE_IMAGE_PATH.matches(markdownPath)) {
            // Comparing canonical parents confirms that the file sits directly inside images/.
            val file = File(reactApplicationContext.filesDir, markdownPath)
            require(file.parentFile?.canonicalFile == imagesDir().canonicalFile) {
                ""
            }
            return file
        }
        // Any other path must pass the sync asset path policy and already have an asset record,
        // otherwise IllegalArgumentException. The record's objectId and the path together choose
        // the migrated file name.
        require(KhmdSyncPathPolicy.isSafeAssetPath(markdownPath)) { "" }
        val record = database.findAsset(markdownPath) ?: throw IllegalArgumentException("")
        val migratedRoot = File(reactApplicationContext.filesDir, "migrated-assets")
        migratedRoot.mkdirs()
        val rootPath = migratedRoot.canonicalFile
        val target = File(
            rootPath,
            KhmdSyncPathPolicy.migratedAssetFileName(record.objectId, markdownPath),
        ).canonicalFile
        // The target is canonicalized and its parent compared with the canonical root, so an asset
        // file name containing path segments cannot resolve outside migrated-assets/.
        require(target.parentFile == rootPath) { "" }
        return target
    }

    /**
     * Streams a content URI into the file through AtomicFile and adds up the bytes as it goes,
     * aborting once the total passes MAX_IMAGE_BYTES. On any error failWrite discards the partial
     * file, so the target ends up either complete or unchanged. Returns the byte count; for
     * example, reads of 32768, 32768 and 100 bytes return 65636. A null input stream throws before
     * anything is written.
     */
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
            // Syncing the descriptor before finishWrite renames the file puts the bytes on disk,
            // not just in the OS cache.
            output.fd.sync()
            atomicFile.finishWrite(output)
            copied
        } catch (error: Throwable) {
            atomicFile.failWrite(output)
            throw error
        }
    }

    /**
     * Same atomic write as copyUriAtomically, but without a size cap; callers check the source
     * size beforehand. The returned size is read back from the target after the rename.
     */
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

    private fun isPublicRemoteAddress(address: InetAddress, allowBenchmarkProxyAddress: Boolean): Boolean {
        if (address.isAnyLocalAddress || address.isLoopbackAddress || address.isLinkLocalAddress || address.isSiteLocalAddress || address.isMulticastAddress) return false
        // Bytes are widened to unsigned values, so an octet such as 200 compares as 200 rather
        // than -56.
        val bytes = address.address.map { value -> value.toInt() and 0xff }
        if (bytes.size == 4) {
            val first = bytes[0]
            val second = bytes[1]
            return !(
                first == 0 ||
                    first == 10 ||
                    first == 127 ||
                    first >= 224 ||
                    (first == 100 && second in 64..127) ||
                    (first == 169 && second == 254) ||
                    (first == 172 && second in 16..31) ||
                    (first == 192 && second == 168) ||
                    (first == 192 && second == 0) ||
                    // 仅在不允许基准测试代理地址时拒绝 198.18.0.0/15
                    (!allowBenchmarkProxyAddress && first == 198 && second in 18..19) ||
                    (first == 198 && second == 51 && bytes[2] == 100) ||
                    (first == 203 && second == 0 && bytes[2] == 113)
                )
        }
        if (bytes.size == 16) {
            // Masking with 0xfe matches both 0xfc and 0xfd as the first byte, which is the
            // fc00::/7 block.
            if ((bytes[0] and 0xfe) == 0xfc) return false
            if (bytes[0] == 0x20 && bytes[1] == 0x01 && bytes[2] == 0x0d && bytes[3] == 0xb8) return false
        }
        return true
    }

    /**
     * Checks a URL before every connection: the trimmed length is 1–2048, the scheme is https,
     * there is no user info, a host is present, and the port is absent or 443. It then resolves
     * the host through DNS and requires every returned address to be public. Failed checks throw
     * IllegalArgumentException; parsing and lookup can also throw URISyntaxException or
     * UnknownHostException.
     */
    private fun validatedRemoteImageUri(rawValue: String): URI {
        val value = rawValue.trim()
        require(value.length in 1..2048) { "图片网址过长" }
        val uri = URI(value)
        require("https".equals(uri.scheme, ignoreCase = true)) { "仅支持 HTTPS 图片网址" }
        require(uri.rawUserInfo == null) { "图片网址不能包含账号凭据" }
        val host = uri.host
        require(!host.isNullOrBlank()) { "图片网址缺少有效域名" }
        require(uri.port == -1 || uri.port == 443) { "图片网址只允许标准 HTTPS 端口" }
        // 主机为 IP 字面量时不放行基准测试网段
        val isIpLiteralHost = host.contains(':') || host.matches(Regex("""^\d{1,3}(?:\.\d{1,3}){3}$"""))
        val addresses = InetAddress.getAllByName(uri.host)
        require(addresses.isNotEmpty() && addresses.all { isPublicRemoteAddress(it, !isIpLiteralHost) }) { "图片网址不能指向本机、内网或保留地址" }
        return uri
    }

    /**
     * Downloads an HTTPS image into a new cache file and follows redirects by hand, so
     * validatedRemoteImageUri checks every hop. The caller owns and deletes the returned file. On
     * any failure the partial file is deleted here and the error is rethrown.
     */
    private fun downloadRemoteImageToTemporary(rawUrl: String): File {
        val temporaryDirectory = File(reactApplicationContext.cacheDir, "khmd-remote-images").apply { mkdirs() }
        // Downloads older than one hour that earlier runs left behind are swept first; failed
        // deletes are ignored.
        temporaryDirectory.listFiles().orEmpty()
            .filter { it.lastModified() < System.currentTimeMillis() - 60 * 60 * 1000 }
            .forEach { it.delete() }
        val destination = File(temporaryDirectory, "remote-${UUID.randomUUID()}.tmp")
        var currentUri = validatedRemoteImageUri(rawUrl)
        var connection: HttpsURLConnection? = null
        return try {
            var input: InputStream? = null
            // The loop runs at most six times (redirect counts 0 to 5). The sixth response must
            // not be a redirect, because the redirect check fails once redirectCount reaches 5.
            for (redirectCount in 0..MAX_REMOTE_REDIRECTS) {
                // Each pass checks the current URI again, including a new DNS lookup, right before
                // connecting.
                currentUri = validatedRemoteImageUri(currentUri.toString())
                val openedConnection = currentUri.toURL().openConnection() as? HttpsURLConnection
                    ?: throw IllegalArgumentException("仅支持 HTTPS 图片网址")
                connection = openedConnection
                openedConnection.connectTimeout = REMOTE_CONNECT_TIMEOUT_MILLIS
                openedConnection.readTimeout = REMOTE_READ_TIMEOUT_MILLIS
                // Automatic redirects are off, so a Location header is followed only after it
                // passes the same validation.
                openedConnection.instanceFollowRedirects = false
                openedConnection.useCaches = false
                openedConnection.setRequestProperty("Accept", "image/png,image/jpeg,image/gif,image/webp,image/bmp,image/heic,image/heif,image/avif")
                // Asking for identity encoding means the bytes counted below are the raw image
                // body, not a compressed transfer.
                openedConnection.setRequestProperty("Accept-Encoding", "identity")
                openedConnection.setRequestProperty("User-Agent", "khMarkdown-Mobile/0.1.61")
                val statusCode = openedConnection.responseCode
                // 301, 302, 303, 307 and 308 are handled alike. The Location header is resolved
                // against the current URI, so relative targets work, and the result is validated
                // before the next pass.
                if (statusCode in setOf(
                        HttpsURLConnection.HTTP_MOVED_PERM,
                        HttpsURLConnection.HTTP_MOVED_TEMP,
                        HttpsURLConnection.HTTP_SEE_OTHER,
                        307,
                        308,
                    )
                ) {
                    require(redirectCount < MAX_REMOTE_REDIRECTS) { "图片网址重定向次数过多" }
                    val location = openedConnection.getHeaderField("Location")
                    require(!location.isNullOrBlank()) { "图片网址重定向缺少目标" }
                    currentUri = validatedRemoteImageUri(currentUri.resolve(location).toString())
                    openedConnection.disconnect()
                    continue
                }
                require(statusCode == HttpsURLConnection.HTTP_OK) { "下载图片失败（HTTP $statusCode）" }
                // contentLengthLong is -1 when the server sends no length, which passes this
                // check; the streaming loop still enforces the 25 MiB cap.
                require(openedConnection.contentLengthLong <= MAX_IMAGE_BYTES) { "单张图片不能超过 25 MB" }
                val contentType = openedConnection.contentType?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT)
                // A missing content type, or application/octet-stream, is accepted. The real
                // format is decided later, when inspectImage decodes the bytes.
                require(contentType.isNullOrBlank() || contentType.startsWith("image/") || contentType == "application/octet-stream") { "远程地址返回的不是图片" }
                input = openedConnection.inputStream.buffered()
                break
            }
            // The loop either sets input and breaks or throws, so this check only guards the null
            // type.
            val source = requireNotNull(input) { "图片网址重定向次数过多" }
            source.use { stream ->
                BufferedOutputStream(FileOutputStream(destination)).use { output ->
                    val buffer = ByteArray(32 * 1024)
                    var totalBytes = 0
                    while (true) {
                        val read = stream.read(buffer)
                        if (read < 0) break
                        totalBytes += read
                        require(totalBytes <= MAX_IMAGE_BYTES) { "单张图片不能超过 25 MB" }
                        output.write(buffer, 0, read)
                    }
                    output.flush()
                    // A 200 response with zero bytes is rejected here, and the catch then deletes
                    // the empty file.
                    require(totalBytes > 0) { "远程图片内容为空" }
                }
            }
            destination
        } catch (error: Throwable) {
            destination.delete()
            throw error
        } finally {
            // On success and on failure alike, finally disconnects the last connection opened;
            // earlier redirect connections were already disconnected inside the loop.
            connection?.disconnect()
        }
    }

    /**
     * Decodes only the image header (inJustDecodeBounds) to read the MIME type and dimensions
     * without allocating pixels. It rejects undecodable files, types that imageExtension does not
     * know, zero sizes, and more than 80,000,000 pixels. For example, 10000 × 9000 = 90,000,000
     * fails, while 8000 × 10000 sits exactly at the limit and passes.
     */
    private fun inspectImage(file: File): Triple<String, Int, Int> {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        val mimeType = bounds.outMimeType?.lowercase(Locale.ROOT)
            ?: throw IllegalArgumentException("图片格式无法解码")
        imageExtension(mimeType)
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "图片尺寸无效" }
        require(bounds.outWidth.toLong() * bounds.outHeight <= MAX_IMAGE_PIXELS) { "图片像素过大，最多支持 8000 万像素" }
        return Triple(mimeType, bounds.outWidth, bounds.outHeight)
    }

    /**
     * Only JPEG and HEIC/HEIF are read for EXIF orientation. Every other type, and any read error,
     * yields ORIENTATION_NORMAL.
     */
    private fun imageOrientation(file: File, mimeType: String): Int =
        if (mimeType !in setOf("image/jpeg", "image/heic", "image/heif")) {
            ExifInterface.ORIENTATION_NORMAL
        } else {
            runCatching {
                ExifInterface(file.absolutePath).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL,
                )
            }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        }

    /**
     * Builds the transform that undoes an EXIF orientation. NORMAL and unknown values leave an
     * identity matrix, which optimizeStaticImage checks so it can skip creating an extra bitmap.
     */
    private fun orientationMatrix(orientation: Int): Matrix = Matrix().apply {
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> setScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> setRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> setScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                setRotate(90f)
                postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_90 -> setRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                setRotate(-90f)
                postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> setRotate(270f)
            else -> Unit
        }
    }

    /**
     * Decodes the image, undoes its EXIF orientation, and scales it so the longest edge is at most
     * OPTIMIZED_LONG_EDGE. It then compresses to JPEG at quality 88, or to PNG for any other
     * output type. Re-encoding drops the source's metadata, and the result reports optimized and
     * privacyCleaned as true. The target is written atomically, and the working bitmap is recycled
     * whether or not the write succeeds.
     */
    private fun optimizeStaticImage(
        source: File,
        target: File,
        sourceMimeType: String,
        outputMimeType: String,
        width: Int,
        height: Int,
        originalSize: Int,
    ): ProcessedImage {
        var sampleSize = 1
        // The sample size doubles until both sides fit within 4096. For example, with 9000 × 6000,
        // 9000/2 = 4500 is still too large, so the sample size becomes 4 and the decode is about
        // 2250 × 1500.
        while (width / sampleSize > 4096 || height / sampleSize > 4096) sampleSize *= 2
        val decodeOptions = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
        }
        var bitmap = BitmapFactory.decodeFile(source.absolutePath, decodeOptions)
            ?: throw IllegalArgumentException("图片解码失败")
        val orientation = imageOrientation(source, sourceMimeType)
        val orientationMatrix = orientationMatrix(orientation)
        if (!orientationMatrix.isIdentity) {
            val oriented = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, orientationMatrix, true)
            // createBitmap can return the same instance, so the source is recycled only when a
            // different bitmap comes back.
            if (oriented != bitmap) bitmap.recycle()
            bitmap = oriented
        }
        val longestEdge = maxOf(bitmap.width, bitmap.height)
        val resized = if (longestEdge > OPTIMIZED_LONG_EDGE) {
            // For example, a 3000 × 2000 bitmap gets scale 2048/3000 ≈ 0.6827 and becomes 2048 ×
            // 1365.
            val scale = OPTIMIZED_LONG_EDGE / longestEdge.toDouble()
            val scaled = Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * scale).roundToInt().coerceAtLeast(1),
                (bitmap.height * scale).roundToInt().coerceAtLeast(1),
                true,
            )
            if (scaled != bitmap) bitmap.recycle()
            scaled
        } else {
            bitmap
        }
        val format = if (outputMimeType == "image/jpeg") Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG
        val atomicOutput = AtomicFile(target)
        val output = atomicOutput.startWrite()
        return try {
            // PNG is lossless and ignores the quality argument.
            val quality = if (outputMimeType == "image/jpeg") 88 else 100
            check(resized.compress(format, quality, output)) { "图片压缩失败" }
            output.flush()
            output.fd.sync()
            atomicOutput.finishWrite(output)
            ProcessedImage(
                outputMimeType,
                target.length().toInt(),
                originalSize,
                resized.width,
                resized.height,
                true,
                true,
            )
        } catch (error: Throwable) {
            atomicOutput.failWrite(output)
            throw error
        } finally {
            resized.recycle()
        }
    }

    /**
     * Reads a picked file into memory in 16 KiB chunks and fails as soon as more than 5 MiB has
     * been read. The bytes are decoded as UTF-8 and a leading BOM is dropped; malformed sequences
     * are replaced by the String constructor rather than rejected.
     */
    private fun readUriWithLimit(uri: Uri): String {
        val input = reactApplicationContext.contentResolver.openInputStream(uri)
            ?: throw IllegalArgumentException("无法读取所选文件")
        val output = ByteArrayOutputStream()
        input.use { source ->
            var total = 0
            val buffer = ByteArray(16 * 1024)
            while (true) {
                val read = source.read(buffer)
                if (read < 0) break
                total += read
                require(total <= MAX_DOCUMENT_BYTES) { "单篇文档不能超过 5 MB" }
                output.write(buffer, 0, read)
            }
        }
        return String(output.toByteArray(), StandardCharsets.UTF_8).removePrefix("\uFEFF")
    }

  /**
   * The pending field is cleared before any work, so a later picker can start even if this import
   * throws. A cancelled picker or a missing URI resolves null; otherwise the file becomes a new
   * document in the folder chosen when the picker opened.
   */
  private fun finishImport(resultCode: Int, uri: Uri?) {
    val pending = pendingImport ?: return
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

  /**
   * Copies the saved file, not any draft, into the chosen URI. A null output stream from the
   * resolver becomes an error.
   */
  private fun finishExport(resultCode: Int, uri: Uri?) {
    val pending = pendingExport ?: return
    pendingExport = null
    if (resultCode != Activity.RESULT_OK || uri == null) {
      pending.promise.resolve(null)
      return
    }
    try {
      reactApplicationContext.contentResolver.openOutputStream(uri, "w")?.use { output ->
        FileInputStream(pending.file).use { input -> input.copyTo(output) }
      } ?: throw IllegalArgumentException("无法写入所选位置")
      pending.promise.resolve(uri.toString())
    } catch (error: Throwable) {
      pending.promise.reject("DOCUMENT_EXPORT_FAILED", error.message, error)
    }
  }

  /**
   * Checks that the temporary image is 1 byte to 25 MiB, decodable and within the pixel cap. It
   * then names it img-<millis>-<8 chars>.<ext> under images/ and either re-encodes or copies it
   * there atomically. On any failure the target is deleted, while the temporary file stays for the
   * caller to remove. On success it schedules a sync and returns the Markdown path plus a content
   * URI for previews.
   */
  private fun storeTemporaryImage(temporary: File, mode: String): StoredImage {
    val sourceSize = temporary.length()
    require(sourceSize in 1..MAX_IMAGE_BYTES) { "单张图片不能超过 ${MAX_IMAGE_BYTES / 1024 / 1024} MB" }
    val (sourceMimeType, width, height) = inspectImage(temporary)
    val outputMimeType = normalizedStoredMimeType(sourceMimeType)
    val extension = imageExtension(outputMimeType)
    // The first 8 characters of a UUID string are lowercase hex, which matches the [0-9a-f]{8}
    // group in SAFE_IMAGE_PATH and IMAGE_REFERENCE.
    val fileName = "img-${System.currentTimeMillis()}-${UUID.randomUUID().toString().take(8)}.$extension"
    val markdownPath = "images/$fileName"
    val target = imageFile(markdownPath)
    try {
      // Images are copied as they are unless the stored type differs or an optimized
      // JPEG/PNG is requested.
      val shouldOptimize = outputMimeType != sourceMimeType ||
        (mode == "optimized" && sourceMimeType in setOf("image/jpeg", "image/png"))
      // For example, a HEIC in original mode is still re-encoded to PNG because its stored type
      // differs, while a WebP in optimized mode is copied unchanged.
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
      // The authority must match a declared FileProvider. getUriForFile throws
      // IllegalArgumentException for files outside that provider's configured paths.
      val previewUri = FileProvider.getUriForFile(
        reactApplicationContext,
        "com.dorsania.khmarkdown.fileprovider",
        target,
      )
      val stored = StoredImage(markdownPath, previewUri, processed)
      // Sync is enqueued only after the file is fully written and its URI has been built.
      KhmdSyncScheduler.enqueue(reactApplicationContext)
      return stored
    } catch (error: Throwable) {
      target.delete()
      throw error
    }
  }

  /**
   * Byte sizes are sent as doubles; width and height go out as ints.
   */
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

  /**
   * Copies the picked URI into a private cache file first, so the size checks and decoding work on
   * a local file. The image is stored in the mode chosen when picking. finally deletes the
   * temporary file whether storing succeeded or not.
   */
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
      temporary?.delete()
    }
  }

  /**
   * The camera writes straight into the pending file, so no URI comes back. A non-OK result
   * deletes that file and resolves null. Captures are always stored in optimized mode.
   */
  private fun finishImageCapture(resultCode: Int) {
    val pending = pendingCapture ?: return
    pendingCapture = null
    if (resultCode != Activity.RESULT_OK) {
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

  /**
   * Takes the first non-blank line that is not a whole-line image link, strips one leading heading
   * marker (1–6 # plus whitespace), and falls back to a default title. It scans the given content
   * when there is one; otherwise it streams the file and stops at the first match. For example,
   * "\n![x](a.png)\n## Plan\n" yields "Plan".
   */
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
    return firstMeaningfulLine
      .replace(Regex("^#{1,6}\\s+"), "")
      .trim()
      .ifBlank { "未命名文档" }
  }

  /**
   * Upserts the index entry built from the file and returns what the database stored. Size is the
   * UTF-8 byte length of the content when it is given, else the file length. For example, "héllo"
   * counts 6 bytes.
   */
  private fun indexedRecord(
    file: File,
    content: String? = null,
    deletedAt: Long? = null,
  ): IndexedDocument = database.upsert(
    IndexedDocument(
      file.name,
      titleOf(file, content),
      null,
      file.lastModified(),
      content?.toByteArray(StandardCharsets.UTF_8)?.size?.toLong() ?: file.length(),
      deletedAt,
    ),
  )

  /**
   * Hex-encodes the SHA-256 of the UTF-8 bytes with two lowercase digits per byte, so the result
   * is always 64 characters.
   */
  private fun sha256(content: String): String {
    val digest = MessageDigest.getInstance("SHA-256")
      .digest(content.toByteArray(StandardCharsets.UTF_8))
    return digest.joinToString("") { "%02x".format(it) }
  }

  /**
   * Only names shaped like rev-<uuid>.md are deleted, so a name coming from the database cannot
   * reach files outside that pattern. Failed deletes are ignored.
   */
  private fun removeStaleSnapshots(fileNames: List<String>) {
    for (name in fileNames) {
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
        if (file.length() > MAX_DOCUMENT_BYTES) return null
        val markdown = try {
          file.readText(Charsets.UTF_8)
        } catch (_: Throwable) {
          return null
        }
        // The owner key includes the directory name, so the same file name in documents/ and in
        // trash/ counts as two owners.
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

  /**
   * Runs at most once per MAINTENANCE_INTERVAL_MILLIS, as tracked by the database. The run is
   * marked only after every step finishes, so a step that throws leaves maintenance due for the
   * next call. The steps run in this order: expire trash, drop orphan Markdown and asset
   * snapshots, then remove unreferenced images.
   */
  private fun runLocalMaintenance(now: Long = System.currentTimeMillis()) {
    if (!database.maintenanceDue("local_cleanup", now, MAINTENANCE_INTERVAL_MILLIS)) return

    // Archived documents expire 30 days after they were deleted.
    val expiryBefore = now - THIRTY_DAYS_MS
    // For example, with now at day 40, anything deleted on day 10 or earlier expires.
    database.list(true)
      .filter { it.deletedAt != null && it.deletedAt <= expiryBefore }
      .forEach { record ->
        val archived = File(trashDir(), record.fileName)
        // The draft, index entry and history are removed only when the trash file is already gone
        // or was deleted. If that delete fails, everything stays for the next run.
        if (!archived.exists() || archived.delete()) {
          validatedDraft(record.fileName).delete()
          database.remove(record.fileName)
          removeStaleSnapshots(database.pruneDocumentHistory(record.objectId))
        }
      }

    // Revisions that are no longer retained snapshots are removed once they are
    // older than 24 hours.
    val revisionGraceBefore = now - ORPHAN_GRACE_MILLIS
    // Files named by a retained snapshot record are kept at any age.
    val referenced = database.referencedSnapshotFiles()
    revisionsDir().listFiles { file ->
      file.isFile &&
        SAFE_REVISION_NAME.matches(file.name) &&
        !referenced.contains(file.name) &&
        file.lastModified() <= revisionGraceBefore
    }?.forEach { it.delete() }

    // Asset snapshots are handled the same way as Markdown snapshots.
    val referencedAssets = database.referencedAssetSnapshotFiles()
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
      // The lookup key is lowercased, as in listImageAssets and deleteImageAsset. For example,
      // images/img-1-abcd1234.png with no owner, last modified more than 24 hours ago, is deleted.
      imagesDir().listFiles { file ->
        file.isFile && SAFE_IMAGE_PATH.matches("images/${file.name}") &&
          !owners.containsKey("images/${file.name}".lowercase(Locale.ROOT)) &&
          file.lastModified() <= revisionGraceBefore
      }?.forEach { it.delete() }
    }
    database.markMaintenance("local_cleanup", now)
  }

    /**
     * Records the file's current body as a put change for sync. The body defaults to what is on
     * disk, and the hash is the SHA-256 of that body. Snapshot files the database reports as
     * superseded are deleted. Returns the record as read back afterwards, or the upserted record
     * if that lookup finds nothing.
     */
    private fun recordLocalPut(file: File, content: String? = null): IndexedDocument {
        val body = content ?: file.readText(Charsets.UTF_8)
        // 先写入唯一版本快照，再记录本地变更；记录失败时删除该快照。
        val snapshotId = UUID.randomUUID().toString()
        val snapshotFile = "rev-$snapshotId.md"
        val snapshotEvidence = File(revisionsDir(), snapshotFile)
        writeAtomically(snapshotEvidence, body)
        try {
            val indexed = indexedRecord(file, body)
            val outcome = database.recordLocalChange(
                fileName = file.name,
                operation = "put",
                contentHash = sha256(body),
                snapshotId = snapshotId,
                snapshotFile = snapshotFile,
                createdAt = System.currentTimeMillis(),
            )
            // Superseded snapshots are deleted only after the new change is recorded.
            removeStaleSnapshots(outcome.staleSnapshotFiles)
            KhmdSyncScheduler.enqueue(reactApplicationContext)
            return database.find(file.name) ?: indexed
        } catch (error: Throwable) {
            snapshotEvidence.delete()
            throw error
        }
    }

    /**
     * Records a delete with no hash and no snapshot file; a fresh UUID still serves as the
     * snapshot id. It touches no files, because callers move or delete them.
     */
    private fun recordLocalDelete(fileName: String) {
        val outcome = database.recordLocalChange(
            fileName = fileName,
            operation = "delete",
            contentHash = null,
            snapshotId = UUID.randomUUID().toString(),
            snapshotFile = null,
            createdAt = System.currentTimeMillis(),
        )
        removeStaleSnapshots(outcome.staleSnapshotFiles)
        KhmdSyncScheduler.enqueue(reactApplicationContext)
    }

    /**
     * Re-indexes the file first, so calling this also refreshes the stored title and size.
     */
    private fun metadata(file: File, content: String? = null, deletedAt: Long? = null) =
        metadata(indexedRecord(file, content, deletedAt))

    /**
     * logicalPath falls back to the file name for records that do not have one yet. deletedAt
     * appears only for trashed records.
     */
    private fun metadata(record: IndexedDocument) = Arguments.createMap().apply {
        putString("fileName", record.fileName)
        putString("title", record.displayTitle)
        putString("logicalPath", record.logicalPath ?: record.fileName)
        putDouble("updatedAt", record.updatedAt.toDouble())
        putDouble("size", record.size.toDouble())
        record.deletedAt?.let { putDouble("deletedAt", it.toDouble()) }
    }

    /**
     * Rebuilds the index from disk. Live and trashed doc-*.md files go to database.reconcile, and
     * trashed entries keep their earlier updatedAt and deletedAt when known, otherwise using the
     * file time. Each live record without a logical path then gets a unique one at the root, and
     * the folders for every path are ensured. When sync is not running, documents with no local or
     * remote revision get a first put or delete recorded. Maintenance runs last, if it is due.
     */
    private fun reconcileIndex() {
        val syncPrefs = reactApplicationContext.getSharedPreferences("khmd_sync_runtime", Context.MODE_PRIVATE)
        val syncRunning = syncPrefs.getBoolean("running", false)
        val liveRecords = documentsDir().listFiles { file -> file.isFile && SAFE_NAME.matches(file.name) }
            .orEmpty()
            .map {
                IndexedDocument(
                    it.name,
                    titleOf(it),
                    titleOverride = null,
                    logicalPath = null,
                    updatedAt = it.lastModified(),
                    size = it.length(),
                    deletedAt = null,
                )
            }
        val trashRecords = trashDir().listFiles { file -> file.isFile && SAFE_NAME.matches(file.name) }
            .orEmpty()
            .map { file ->
                val existing = database.find(file.name)
                IndexedDocument(
                    fileName = file.name,
                    derivedTitle = titleOf(file),
                    titleOverride = null,
                    logicalPath = null,
                    updatedAt = existing?.updatedAt ?: file.lastModified(),
                    size = file.length(),
                    deletedAt = existing?.deletedAt ?: file.lastModified(),
                )
            }
        database.reconcile(liveRecords + trashRecords)
        database.list(false).forEach { document ->
            val logicalPath = if (document.logicalPath.isNullOrBlank()) {
                // excludingFileName lets the document keep a name that it alone already holds.
                val generated = uniqueLogicalPath("", document.displayTitle, document.fileName)
                database.setLogicalPath(document.fileName, generated)
            } else document
            val folder = KhmdWorkspacePolicy.documentFolder(logicalPath.logicalPath)
            if (folder.isNotBlank()) ensureFolderParents(folder)
        }
        if (!syncRunning) {
            // 同步未运行时，为既无本地版本也无远端版本的文档补记本地变更。
            liveRecords.forEach { record ->
                val state = database.find(record.fileName)
                // A null state counts as revision 0 with no remote id, so a document missing from
                // the index also gets a baseline change.
                if ((state?.localRevision ?: 0L) == 0L && state?.remoteRevisionId == null) {
                    recordLocalPut(File(documentsDir(), record.fileName))
                }
            }
            trashRecords.forEach { record ->
                val state = database.find(record.fileName)
                if ((state?.localRevision ?: 0L) == 0L && state?.remoteRevisionId == null) {
                    recordLocalDelete(record.fileName)
                }
            }
        }
        runLocalMaintenance()
    }

    /**
     * Encodes the content as UTF-8 and rejects more than 5 MiB before opening anything. It then
     * writes through AtomicFile with fsync, so the previous content survives any failure. Drafts
     * and snapshots are written the same way.
     */
    private fun writeAtomically(file: File, content: String) {
        val bytes = content.toByteArray(Charsets.UTF_8)
        require(bytes.size <= MAX_DOCUMENT_BYTES) {
            "单篇文档不能超过 5 MB"
        }
        val atomicFile = AtomicFile(file)
        val stream = atomicFile.startWrite()
        try {
            stream.write(bytes)
            stream.flush()
            stream.fd.sync()
            atomicFile.finishWrite(stream)
        } catch (error: Throwable) {
            atomicFile.failWrite(stream)
            throw error
        }
    }

    /**
     * Tries a plain rename first. The copy fallback goes through writeAtomically, so a source over
     * 5 MiB that cannot be renamed fails without being moved.
     */
    private fun moveMarkdownFile(source: File, target: File) {
        require(source.exists()) { "文档不存在" }
        require(!target.exists()) { "目标位置已存在同名文档" }
        if (source.renameTo(target)) return
        // rename 失败时先原子写入目标文件，成功后再删除源文件；删除失败则撤掉目标文件。
        writeAtomically(target, source.readText(Charsets.UTF_8))
        if (!source.delete()) {
            target.delete()
            throw IllegalStateException("无法完成文档移动")
        }
    }

    /**
     * Writes a new doc-<uuid>.md, indexes it to derive the title, assigns a unique logical path in
     * the folder and records the first put. If any step after the write fails, the file and its
     * index entry are removed before rethrowing; folders that ensureFolderParents created are
     * kept.
     */
    private fun createDocumentRecord(
        content: String,
        folderPath: String,
    ): IndexedDocument {
        val normalizedFolder = KhmdWorkspacePolicy.normalizeFolderPath(folderPath)
        ensureFolderParents(normalizedFolder)
        val file = validatedFile("doc-${UUID.randomUUID()}.md")
        writeAtomically(file, content)
        try {
            val title = indexedRecord(file, content).displayTitle
            val logicalPath = uniqueLogicalPath(normalizedFolder, title, file.name)
            database.setLogicalPath(file.name, logicalPath)
            return recordLocalPut(file, content)
        } catch (error: Throwable) {
            file.delete()
            database.remove(file.name)
            throw error
        }
    }

    /**
     * Reconciles first, so files added or removed on disk show up, and then returns only records
     * that are not deleted.
     */
    @ReactMethod
    fun list(promise: Promise) {
        try {
            val array = Arguments.createArray()
            reconcileIndex()
            database.list(false).forEach { array.pushMap(metadata(it)) }
            promise.resolve(array)
        } catch (error: Throwable) {
            promise.reject("DOCUMENT_LIST_FAILED", error.message, error)
        }
    }

    /**
     * Reconciles first, so folders for every document's logical path exist before the list is
     * read.
     */
    @ReactMethod
    fun listFolders(promise: Promise) {
        try {
            reconcileIndex()
            val array = Arguments.createArray()
            database.listFolders().forEach { array.pushMap(folderMap(it)) }
            promise.resolve(array)
        } catch (error: Throwable) {
            promise.reject("FOLDER_LIST_FAILED", error.message, error)
        }
    }

    /**
     * The parent must already exist, compared without case, unless it is the root, and no folder
     * may hold the joined path in any case. For example, creating "Notes" at the root fails when
     * "notes" exists. Missing ancestors are not created here.
     */
    @ReactMethod
    fun createFolder(parentPath: String, name: String, promise: Promise) {
        try {
            val parent = KhmdWorkspacePolicy.normalizeFolderPath(parentPath)
            require(parent.isBlank() || database.listFolders().any { it.path.equals(parent, true) }) {
                "父文件夹不存在"
            }
            val path = KhmdWorkspacePolicy.joinFolder(parent, name)
            require(database.listFolders().none { it.path.equals(path, true) }) { "文件夹已存在" }
            promise.resolve(folderMap(database.createFolder(path, System.currentTimeMillis())))
        } catch (error: Throwable) {
            promise.reject("FOLDER_CREATE_FAILED", error.message, error)
        }
    }

    /**
     * Renames a folder together with its subtree. It computes each document's new path by swapping
     * the prefix and refuses any collision with folders or documents outside the subtree. For each
     * document it rewrites managed image links for the new location and records a put, and only
     * then renames the folder rows. For example, renaming "work/old" to "new" moves
     * "work/old/a/Plan.khmd" to "work/new/a/Plan.khmd".
     */
    @ReactMethod
    fun renameFolder(path: String, name: String, promise: Promise) {
        try {
            val source = KhmdWorkspacePolicy.normalizeFolderPath(path)
            require(source.isNotBlank()) { "根目录不能重命名" }
            val parent = source.substringBeforeLast('/', "")
            val target = KhmdWorkspacePolicy.joinFolder(parent, name)
            // The comparison ignores case, so a rename that changes only letter case is refused.
            require(!target.equals(source, true)) { "请输入不同的文件夹名称" }
            val folders = database.listFolders()
                .filter { it.path == source || it.path.startsWith("$source/") }
                .map { it.path.lowercase() }
                .toSet()
            require(folders.isNotEmpty()) { "文件夹不存在" }
            // For example, with source "a/b" and target "a/c", the lowercased subfolder "a/b/x"
            // maps to "a/c/x".
            val targetFolders = folders.map { "$target${it.removePrefix(source.lowercase())}" }
            // Existing folders inside the renamed set are skipped in this check, because they move
            // together with it.
            require(
                database.listFolders().none {
                    val lower = it.path.lowercase()
                    lower !in folders && targetFolders.any { candidate -> candidate.equals(it.path, true) }
                },
            ) { "目标文件夹已存在" }
            val documents = database.documentsUnderFolder(source)
            val byTarget = documents.map { document ->
                val logicalPath = document.logicalPath ?: return@map document to document.fileName
                val desired = target + logicalPath.removePrefix(source)
                require(database.findByLogicalPath(desired, document.fileName) == null) {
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
                    // The original text is saved before any write, so the rollback can put it
                    // back.
                    completed += document to previous
                    val rewritten = KhmdWorkspacePolicy.rewriteManagedImageReferences(
                        previous,
                        KhmdWorkspacePolicy.documentFolder(desired),
                    )
                    if (rewritten != previous) writeAtomically(file, rewritten)
                    database.setLogicalPath(document.fileName, desired)
                    recordLocalPut(file, rewritten)
                }
                // Folder rows are renamed only after every document has been processed.
                database.replaceFolderPaths(source, target, System.currentTimeMillis())
            }.getOrElse { error ->
                completed.asReversed().forEach { (document, previous) ->
                    runCatching {
                        // A rollback step that fails is swallowed, so the remaining documents are
                        // still restored and the original error is the one thrown.
                        writeAtomically(validatedFile(document.fileName), previous)
                        database.setLogicalPath(document.fileName, document.logicalPath ?: document.fileName)
                    }
                }
                throw error
            }
            // first throws if the renamed folder row is missing, and the outer catch turns that
            // into a rejection.
            promise.resolve(folderMap(database.listFolders().first { it.path == target }))
        } catch (error: Throwable) {
            promise.reject("FOLDER_RENAME_FAILED", error.message, error)
        }
    }

    /**
     * Trashes each document in the tree one at a time, removes the folder rows, and resolves the
     * number of documents found. If one document fails, those already trashed stay trashed and the
     * folders are kept.
     */
    @ReactMethod
    fun deleteFolder(path: String, promise: Promise) {
        try {
            val normalized = KhmdWorkspacePolicy.normalizeFolderPath(path)
            require(normalized.isNotBlank()) { "根目录不能删除" }
            val documents = database.documentsUnderFolder(normalized)
            documents.forEach { removeDocumentRecord(it.fileName) }
            database.removeFolderTree(normalized)
            promise.resolve(documents.size)
        } catch (throwable: Throwable) {
            promise.reject("FOLDER_DELETE_FAILED", throwable.message, throwable)
        }
    }

    /**
     * Requires the destination folder to exist, compared without case, unless it is the root. It
     * reconciles the index, picks a unique logical path from the display title, and rewrites
     * managed image links relative to the new folder.
     */
    @ReactMethod
    fun moveDocument(fileName: String, folderPath: String, promise: Promise) {
        try {
            val target = KhmdWorkspacePolicy.normalizeFolderPath(folderPath)
            if (target.isNotBlank() && database.listFolders().none { it.path.equals(target, true) }) throw IllegalArgumentException("目标文件夹不存在")
            val file = validatedFile(fileName)
            require(file.exists()) { "文档不存在" }
            reconcileIndex()
            val document = database.find(fileName) ?: error("文档索引不存在")
            val original = file.readText(StandardCharsets.UTF_8)
            val targetPath = uniqueLogicalPath(target, document.displayTitle, excludingFileName = fileName)
            val updatedMarkdown = KhmdWorkspacePolicy.rewriteManagedImageReferences(original, target)
            try {
                if (updatedMarkdown != original) writeAtomically(file, updatedMarkdown)
                database.setLogicalPath(fileName, targetPath)
                promise.resolve(metadata(recordLocalPut(file, updatedMarkdown)))
            } catch (throwable: Throwable) {
                // Roll back the file content and logical path before rethrowing.
                runCatching {
                    writeAtomically(file, original)
                    database.setLogicalPath(fileName, document.logicalPath ?: document.fileName)
                }
                throw throwable
            }
        } catch (throwable: Throwable) {
            promise.reject("DOCUMENT_MOVE_FAILED", throwable.message, throwable)
        }
    }

    /**
     * The trimmed query is capped at 200 characters. A blank query resolves an empty list at once
     * but still advances the generation, which stops any search already running. Matching ignores
     * case and reports title, path or content; documents that are missing or over 5 MiB are
     * skipped.
     */
    @ReactMethod
    fun searchDocuments(query: String, folderPath: String, recursive: Boolean, promise: Promise) {
        val needle = query.trim().take(200)
        val generation = searchGeneration.incrementAndGet()
        if (needle.isBlank()) {
            promise.resolve(Arguments.createArray())
            return
        }
        // Each call starts its own named thread, which settles the promise itself.
        Thread({
            try {
                val folder = KhmdWorkspacePolicy.normalizeFolderPath(folderPath)
                reconcileIndex()
                val result = Arguments.createArray()
                for (document in database.list(false)) {
                    // A newer search bumps the generation; this one then stops collecting.
                    if (generation != searchGeneration.get()) break
                    // The cap is checked before each document, so no more than 100 results are
                    // returned.
                    if (result.size() >= 100) break
                    if (!KhmdWorkspacePolicy.isInside(document.logicalPath, folder, recursive)) continue
                    val file = validatedFile(document.fileName)
                    if (!file.isFile || file.length() > MAX_DOCUMENT_BYTES) continue
                    val content = file.readText(StandardCharsets.UTF_8)
                    val kind = when {
                        // Title beats path and path beats content, so each document appears once
                        // with a single matchKind.
                        document.displayTitle.contains(needle, true) -> "title"
                        (document.logicalPath ?: document.fileName).contains(needle, true) -> "path"
                        content.contains(needle, true) -> "content"
                        else -> null
                    } ?: continue
                    result.pushMap(metadata(document).apply {
                        putString("snippet", if (kind == "content") KhmdWorkspacePolicy.searchSnippet(content, needle) else document.logicalPath ?: document.fileName)
                        putString("matchKind", kind)
                    })
                }
                // A search superseded by the time the loop ends resolves empty rather than
                // returning its partial list.
                if (generation != searchGeneration.get()) promise.resolve(Arguments.createArray()) else promise.resolve(result)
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

    /**
     * Unknown themes fall back to system, and numbers are clamped: font size 13–22, line height
     * 1.4–2.0, preview width 480–900. For example, a fontSize of 30.7 becomes 30 and then 22.
     * commit() writes synchronously, a false result becomes an error, and the stored values are
     * then read back.
     */
    @ReactMethod
    fun saveSettings(settings: ReadableMap, promise: Promise) {
        try {
            val requestedTheme = settings.getString("theme") ?: "system"
            val theme = if (requestedTheme in setOf("system", "light", "dark")) requestedTheme else "system"
            val fontSize = settings.getDouble("fontSize").toInt().coerceIn(13, 22)
            val lineHeight = settings.getDouble("lineHeight").coerceIn(1.4, 2.0)
            val previewWidth = settings.getDouble("previewWidth").toInt().coerceIn(480, 900)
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

    /**
     * Reconciles first, so trash files that exist only on disk also appear with a deletedAt time.
     */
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

    /**
     * When a recovery draft exists, its text is returned instead of the saved file and
     * recoveredDraft is set. The summary's title and size are derived from the returned text.
     */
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

    /**
     * Writes the draft only for an existing document; the saved file and the index stay unchanged
     * until save.
     */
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

    /**
     * Creates the document at the root folder.
     */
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

    /**
     * Writes the file first, then deletes the draft, then records the change. If the write fails,
     * the draft survives for recovery.
     */
    @ReactMethod
    fun save(fileName: String, content: String, promise: Promise) {
        try {
            val file = validatedFile(fileName)
            require(file.exists()) { "文档不存在" }
            writeAtomically(file, content)
            validatedDraft(fileName).delete()
            promise.resolve(metadata(recordLocalPut(file, content)))
        } catch (throwable: Throwable) {
            promise.reject("DOCUMENT_SAVE_FAILED", throwable.message, throwable)
        }
    }

    /**
     * Stores the title from safeDisplayTitle in the index; the file name stays the same. The put
     * then reads the body from disk.
     */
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
     * Moves a document to trash, and a missing live file counts as success. The index entry is
     * marked deleted with the trash file's size and title, and a delete change is recorded.
     */
    private fun removeDocumentRecord(fileName: String): Boolean {
            val file = validatedFile(fileName)
            if (!file.exists()) return true
            val draft = validatedDraft(fileName)
            if (draft.exists()) {
                require(draft.length() <= MAX_DOCUMENT_BYTES) { "恢复草稿超过 5 MB 限制" }
                // Draft edits are written into the file before the move, so the trashed copy holds
                // the latest text.
                writeAtomically(file, draft.readText(StandardCharsets.UTF_8))
                draft.delete()
            }
            val existing = database.find(fileName) ?: indexedRecord(file)
            val trashFile = File(trashDir(), fileName)
            // An old trash copy with the same name is deleted first, because moveMarkdownFile
            // refuses to overwrite.
            if (trashFile.exists() && !trashFile.delete()) error("无法替换回收站中的旧文档")
            moveMarkdownFile(file, trashFile)
            // deletedAt is the current time rather than the file time, so the 30-day expiry counts
            // from this removal.
            database.upsert(existing.copy(deletedAt = System.currentTimeMillis(), size = trashFile.length(), derivedTitle = titleOf(trashFile)))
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
            // The name is checked directly because the trash path is built without validatedFile.
            require(SAFE_NAME.matches(fileName)) { "非法文档名称" }
            val trash = File(trashDir(), fileName)
            require(trash.exists()) { "回收站中的文档不存在" }
            val target = validatedFile(fileName)
            // This fails if a live file with the same name already exists.
            moveMarkdownFile(trash, target)
            // Setting the modification time makes the restored file count as just updated.
            target.setLastModified(System.currentTimeMillis())
            var restored = recordLocalPut(target)
            // A restored document without a logical path gets a unique one at the root.
            if (restored.logicalPath.isNullOrBlank()) {
                val logicalPath = uniqueLogicalPath("", restored.displayTitle, excludingFileName = fileName)
                restored = database.setLogicalPath(fileName, logicalPath)
            }
            promise.resolve(metadata(restored))
        } catch (throwable: Throwable) {
            promise.reject("DOCUMENT_RESTORE_FAILED", throwable.message, throwable)
        }
    }

    /**
     * Resolves true when the trash file is gone or was deleted, and only then drops the index
     * entry and history snapshots. A name with no trash file and no record still resolves true.
     */
    @ReactMethod
    fun purge(fileName: String, promise: Promise) {
        try {
            require(SAFE_NAME.matches(fileName)) { "非法文档名称" }
            val trash = File(trashDir(), fileName)
            val existing = database.find(fileName)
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

    /**
     * Lists live documents under their logical path, or their file name when there is none, plus
     * managed images and indexed assets. Assets that fail imageFile or have no regular file are
     * skipped silently. Trashed documents, drafts and revisions are not included.
     */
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
            imageArchivePaths += path.lowercase(Locale.ROOT)
            files += WorkspaceArchiveFile("image", path, file)
        }
        database.listAssets().forEach { asset ->
            val key = asset.path.lowercase(Locale.ROOT)
            if (imageArchivePaths.add(key)) {
                runCatching { imageFile(asset.path) }.getOrNull()?.takeIf(File::isFile)?.let {
                    files += WorkspaceArchiveFile("image", asset.path, it)
                }
            }
        }
        return files
    }

  /**
   * Pending state is cleared before the thread starts. The thread reconciles, then writes folder
   * paths and the file list into the chosen URI, and resolves with the archive stats and that URI.
   */
  private fun finishWorkspaceExport(resultCode: Int, uri: Uri?) {
    val operation = pendingWorkspaceExport ?: return
    pendingWorkspaceExport = null
    if (resultCode != Activity.RESULT_OK || uri == null) {
      operation.promise.resolve(null)
      return
    }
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

  /**
   * Stages the archive into a new UUID directory under the cache, commits it, and then settles the
   * promise.
   */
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
        // This runs after onSuccess or onFailure, so the staging tree is removed once the promise
        // has been settled, whatever the outcome.
        staging.deleteRecursively()
      }
    }.apply {
      name = "khmd-workspace-import"
      start()
    }
  }

  /**
   * Adds the archive's contents alongside the existing workspace without replacing anything.
   * Folders are ensured, each image is stored under a new managed name, and each document is
   * written as a new doc-<uuid>.md with its image paths rewritten. A document whose logical path
   * is already taken gets a restore-copy title with a yyyyMMdd-HHmmss timestamp and counts as a
   * conflict.
   */
  private fun commitWorkspaceArchive(archive: StagedWorkspaceArchive): WorkspaceArchiveStats {
    reconcileIndex()
    // Holds the folder paths that existed before the import, lowercased, so the rollback removes
    // only folders this run created.
    val existingFolders = database.listFolders().mapTo(linkedSetOf()) { it.path.lowercase(Locale.ROOT) }
    val createdDocuments = mutableListOf<IndexedDocument>()
    val createdImagePaths = mutableListOf<String>()
    return try {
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
        // Both the folder-relative form and the bare archive path are replaced with the stored
        // path relative to the document's folder. String.replace changes every occurrence, not
        // only those inside links.
        imagePathByArchivePath.forEach { (archivePath, storedPath) ->
          val archiveReference = KhmdWorkspacePolicy.relativePath(folder, archivePath)
          val appReference = KhmdWorkspacePolicy.relativePath(folder, storedPath)
          content = content
              .replace(archiveReference, appReference)
              .replace(archivePath, appReference)
        }
        // The check runs against the current index, which already includes documents created
        // earlier in this import.
        val collides = database.findByLogicalPath(originalPath) != null
        val title = titleOf(document.source, content)
        val logicalPath = if (collides) {
          val timestamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
          uniqueLogicalPath(folder, "$title-恢复副本-$timestamp")
        } else {
          originalPath
        }
        if (collides) renamed += 1
        val fileName = "doc-${java.util.UUID.randomUUID()}.md"
        val file = validatedFile(fileName)
        writeAtomically(file, content)
        try {
          // Follows the same index, path, put order as createDocumentRecord, with the same cleanup
          // if one of those steps fails.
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
        documents = createdDocuments.size,
        images = createdImagePaths.size,
        folders = archive.folders.size,
        totalBytes = archive.totalBytes,
        conflicts = renamed,
      )
    } catch (error: Throwable) {
      // Undo everything this restore created before rethrowing.
      createdDocuments.forEach { document ->
        validatedFile(document.fileName).delete()
        validatedDraft(document.fileName).delete()
        // rollbackLocalDocument returns snapshot files, which are deleted like other pruned
        // history.
        removeStaleSnapshots(database.rollbackLocalDocument(document.fileName, document.objectId))
      }
      createdImagePaths.forEach { path -> runCatching { imageFile(path).delete() } }
      // Sorting paths in descending order puts "a/b" before "a", so children are removed before
      // their parents.
      val newFolders = database.listFolders()
          .filter { it.path.lowercase(Locale.ROOT) !in existingFolders }
          .sortedByDescending { it.path }
      newFolders.forEach { folder -> database.removeFolderTree(folder.path) }
      throw error
    }
  }

  /**
   * Suggests a zip name stamped with the current local minute. The pending operation is stored
   * before the launch and cleared again if the launch throws.
   */
  @ReactMethod
  fun exportWorkspace(promise: Promise) {
    val activity = reactApplicationContext.currentActivity
    if (activity == null) {
      promise.reject("WORKSPACE_EXPORT_FAILED", "当前界面不可用")
      return
    }
    if (isPickerBusy()) {
      promise.reject("DOCUMENT_PICKER_BUSY", "已有文件操作正在进行")
      return
    }
    pendingWorkspaceExport = PendingWorkspaceOperation(promise)
    runCatching {
      val timestamp = SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(Date())
      val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        type = "application/zip"
        putExtra(Intent.EXTRA_TITLE, "khMarkdown-workspace-$timestamp.khmd.zip")
      }
      activity.startActivityForResult(intent, EXPORT_WORKSPACE_REQUEST)
    }.onFailure { error ->
      pendingWorkspaceExport = null
      promise.reject("WORKSPACE_EXPORT_FAILED", error.message, error)
    }
  }

  /**
   * Offers both zip and octet-stream documents, so archives reported with a generic type can still
   * be picked.
   */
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
        putExtra(
          Intent.EXTRA_MIME_TYPES,
          arrayOf("application/zip", "application/octet-stream")
        )
      }
      activity.startActivityForResult(intent, IMPORT_WORKSPACE_REQUEST)
    }.onFailure { error ->
      pendingWorkspaceImport = null
      promise.reject("WORKSPACE_IMPORT_FAILED", error.message, error)
    }
  }

  /**
   * Runs on its own thread. It peeks at the next share item and builds Markdown from its subject
   * and text, or from a single shared .md file. It appends an image link for each shared image and
   * creates a document in the inbox folder. The item is completed only after the document exists,
   * so a failure leaves it for the next call; images stored before a failure are deleted.
   */
  @ReactMethod
  fun consumeSharedItem(promise: Promise) {
    Thread {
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
        // The shared file replaces the formatted text only when exactly one Markdown file was
        // shared and the text is blank.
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
          // The alt text is the display name without its last extension, so "photo.jpg" becomes
          // "photo". The link target is wrapped in <> so spaces inside it do not end the link.
          val alt = image.displayName.substringBeforeLast('.')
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

  /**
   * The folder is normalized before the picker opens, so an invalid folder rejects at once and no
   * picker is shown.
   */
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
      activity.startActivityForResult(intent, IMPORT_DOCUMENT_REQUEST)
    }.onFailure { error ->
      pendingImport = null
      promise.reject("DOCUMENT_IMPORT_FAILED", error.message, error)
    }
  }

  /**
   * Validation and storing the pending export both happen inside runCatching, so a missing
   * document rejects and leaves no pending state behind.
   */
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
      pendingExport = PendingExport(source, promise)
      val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        type = "text/markdown"
        putExtra(Intent.EXTRA_TITLE, safeExportName(suggestedName))
      }
      activity.startActivityForResult(intent, EXPORT_DOCUMENT_REQUEST)
    }.onFailure { error ->
      pendingExport = null
      promise.reject("DOCUMENT_EXPORT_FAILED", error.message, error)
    }
  }

    /**
     * Copies the saved file into a cache share directory under the name from safeExportName and
     * sends it through a chooser. The directory is emptied first, so only the latest shared copy
     * remains.
     */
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
                // The URI is also set as clipData, so FLAG_GRANT_READ_URI_PERMISSION gives the
                // receiving app read access to it.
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

    /**
     * Caps plain text at 5 MiB and HTML at 10 MiB, measured in UTF-8 bytes, then places the clip
     * on the system clipboard.
     */
    @ReactMethod
    fun copyPlatformContent(label: String, plainText: String, html: String?, promise: Promise) {
        runCatching {
            require(plainText.toByteArray(StandardCharsets.UTF_8).size <= 5 * 1024 * 1024) {
                "平台正文超过 5 MB，无法安全复制"
            }
            if (html != null) {
                require(html.toByteArray(StandardCharsets.UTF_8).size <= MAX_PLATFORM_HTML_BYTES) {
                    "平台富文本超过 10 MB，无法安全复制"
                }
            }
            val clip = khmdPlatformClipData(label, plainText, html)
            reactApplicationContext.getSystemService(ClipboardManager::class.java).setPrimaryClip(clip)
        }
            .onSuccess { promise.resolve(true) }
            .onFailure { promise.reject("PLATFORM_COPY_FAILED", it.message, it) }
    }

    /**
     * The mode is checked before pending state is stored, so a bad mode never blocks later
     * pickers.
     */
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
            activity.startActivityForResult(intent, IMPORT_IMAGE_REQUEST)
        }
            .onFailure {
                pendingImage = null
                promise.reject("IMAGE_IMPORT_FAILED", it.message, it)
            }
    }

    /**
     * Empties the camera cache, creates a new .jpg file and gives the camera app read and write
     * access to it through FileProvider. isPickerBusy has already ruled out a capture in flight,
     * so only leftovers are deleted. The pending capture is stored only after a camera activity
     * has been found. Any failure deletes the file and clears the pending state.
     */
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
            require(intent.resolveActivity(reactApplicationContext.packageManager) != null) { "未找到可用的相机应用" }
            pendingCapture = PendingCapture(promise, output)
            activity.startActivityForResult(intent, CAPTURE_IMAGE_REQUEST)
        }
            .onFailure {
                pendingCapture = null
                output.delete()
                promise.reject("IMAGE_CAPTURE_FAILED", it.message, it)
            }
    }

    /**
     * Checks the mode first, then downloads and stores the image on a new thread. The temporary
     * download is deleted whether storing succeeds or fails.
     */
    @ReactMethod
    fun downloadRemoteImage(url: String, mode: String, promise: Promise) {
        if (mode !in setOf("original", "optimized")) {
            promise.reject("REMOTE_IMAGE_FAILED", "非法图片导入模式")
            return
        }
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

    /**
     * Resolves a managed images/ path or a synced asset path to a content URI. A path that fails
     * the imageFile checks, or points at no regular file, rejects.
     */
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

    /**
     * Lists managed images newest first with size, dimensions and an owner count, and refuses
     * entirely when the reference scan is incomplete. Files that fail inspectImage are still
     * listed, marked invalid with zero width and height, and typed by their extension.
     */
    @ReactMethod
    fun listImageAssets(promise: Promise) {
        runCatching {
            val references = imageReferenceOwners()
                ?: throw IllegalStateException("无法完整扫描图片引用，已停止资源操作")
            val result = Arguments.createArray()
            imagesDir().listFiles { file ->
                file.isFile && SAFE_IMAGE_PATH.matches("images/${file.name}")
            }
                .orEmpty()
                .sortedByDescending { it.lastModified() }
                .forEach { file ->
                    val markdownPath = "images/${file.name}"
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
                        putDouble("size", file.length().toDouble())
                        putInt("width", metadata?.second ?: 0)
                        putInt("height", metadata?.third ?: 0)
                        // This counts distinct owner files, not links. For example, a document and
                        // its draft that each link an image twice count as 2.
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

    /**
     * Deletes an image only when a complete scan finds no owner for its lowercased path. A missing
     * file still succeeds and schedules a sync.
     */
    @ReactMethod
    fun deleteImageAsset(markdownPath: String, promise: Promise) {
        runCatching {
            val references = imageReferenceOwners()
                ?: throw IllegalStateException("无法完整扫描图片引用，已停止删除")
            if (!references[markdownPath.lowercase()].isNullOrEmpty()) {
                throw IllegalArgumentException("图片仍被 Markdown、草稿或历史修订引用，不能删除")
            }
            val file = imageFile(markdownPath)
            if (file.exists() && !file.delete()) {
                throw IllegalStateException("无法删除图片资源")
            }
            KhmdSyncScheduler.enqueue(reactApplicationContext)
        }
            .onSuccess { promise.resolve(true) }
            .onFailure { promise.reject("IMAGE_ASSET_DELETE_FAILED", it.message, it) }
    }

    /**
     * Rejects every outstanding picker promise so callers stop waiting, removes the listener,
     * deletes any unused camera file and closes the database.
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
        pendingCapture?.temporary?.delete()
        pendingCapture = null
        pendingWorkspaceExport = null
        pendingWorkspaceImport = null
        database.close()
        super.invalidate()
    }

  /**
   * Pending picker state. Each class holds the promise to settle when the activity result arrives,
   * plus whatever its finish handler needs: folder, mode, camera file or export source.
   */
  private data class PendingWorkspaceOperation(val promise: Promise)

  private data class PendingDocumentImport(val promise: Promise, val folderPath: String)

  private data class PendingImage(val promise: Promise, val mode: String)

  private data class PendingCapture(val promise: Promise, val temporary: File)

  private data class PendingExport(val file: File, val promise: Promise)

  /**
   * Describes an image after storing: final MIME type and byte size, the source size, the output
   * dimensions, and two flags that are true exactly when optimizeStaticImage produced the file.
   */
  private data class ProcessedImage(
      val mimeType: String,
      val size: Int,
      val originalSize: Int,
      val width: Int,
      val height: Int,
      val optimized: Boolean,
      val privacyCleaned: Boolean,
  )

  /**
   * Pairs the Markdown path written into documents with the content URI used for previews.
   */
  private data class StoredImage(
      val markdownPath: String,
      val previewUri: Uri,
      val processed: ProcessedImage,
  )

    /**
     * The request codes only need to be distinct among this module's launches, because the
     * listener matches on them.
     */
    companion object {
        private const val IMPORT_DOCUMENT_REQUEST = 4101
        private const val EXPORT_DOCUMENT_REQUEST = 4102
        private const val IMPORT_IMAGE_REQUEST = 4103
        private const val CAPTURE_IMAGE_REQUEST = 4104
        private const val EXPORT_WORKSPACE_REQUEST = 4105
        private const val IMPORT_WORKSPACE_REQUEST = 4106
        /**
         * 6 hours, the minimum gap between maintenance runs.
         */
        private const val MAINTENANCE_INTERVAL_MILLIS = 6L * 60L * 60L * 1000L
        private const val TRASH_RETENTION_MILLIS = 30L * 24L * 60L * 60L * 1000L
        /**
         * 24 hours. Unreferenced snapshots and images younger than this survive maintenance.
         */
        private const val ORPHAN_GRACE_MILLIS = 24L * 60L * 60L * 1000L
        /**
         * The longest edge, in pixels, of re-encoded images.
         */
        private const val OPTIMIZED_LONG_EDGE = 2048
        private const val MAX_IMAGE_PIXELS = 80_000_000L
        /**
         * 25 MiB, or 26,214,400 bytes.
         */
        private const val MAX_IMAGE_BYTES = 25 * 1024 * 1024
        private const val MAX_PLATFORM_HTML_BYTES = 10 * 1024 * 1024
        private const val MAX_REMOTE_REDIRECTS = 5
        private const val REMOTE_CONNECT_TIMEOUT_MILLIS = 10_000
        private const val REMOTE_READ_TIMEOUT_MILLIS = 20_000
        /**
         * Matches control characters, DEL and \ / : * ? " < > |; each match becomes _ in exported
         * names.
         */
        private val UNSAFE_EXPORT_NAME = Regex("[\\u0000-\\u001F\\u007F\\\\/:*?\"<>|]")
        // 只接受 doc-<UUID>.md 形式的文档文件名。
        private val SAFE_NAME = Regex("^doc-[0-9a-fA-F-]{36}\\.md$")
        /**
         * Requires lowercase hex and one of the four extensions that stored images can have after
         * normalization; uppercase extensions do not match.
         */
        private val SAFE_IMAGE_PATH = Regex("^images/img-[0-9]+-[0-9a-f]{8}\\.(png|jpg|gif|webp)$")
        /**
         * Uses the same 36-character hex-or-dash body as SAFE_NAME with a rev- prefix. Snapshot
         * deletion touches only names that match it.
         */
        private val SAFE_REVISION_NAME = Regex("^rev-[0-9a-fA-F-]{36}\\.md$")
        private val SAFE_ASSET_REVISION_NAME = Regex("^asset-[0-9a-fA-F-]{36}\\.bin$")
        /**
         * Matches a line that consists only of an image link, ![alt](target), with backslash
         * escapes allowed in the alt text.
         */
        private val IMAGE_MARKDOWN_LINE = Regex("^!\\[(?:\\\\.|[^]])*]\\(.+\\)$")
        /**
         * Finds managed image paths anywhere in text, in any case and with any number of leading
         * ../ segments. For example, "../../images/img-1-abcd1234.png" matches as a whole.
         */
        private val IMAGE_REFERENCE = Regex("(?:(?:\\.\\./)*)images/img-[0-9]+-[0-9a-f]{8}\\.(?:png|jpg|gif|webp)", RegexOption.IGNORE_CASE)
        private const val THIRTY_DAYS_MS = 30L * 24L * 60L * 60L * 1000L
        /**
         * The same 5 MiB as MAX_DOCUMENT_BYTES.
         */
        private const val DOCUMENT_IMPORT_LIMIT_BYTES = 5_242_880L
    }
}

/**
 * Trims the label, cuts it to 80 characters and uses a default when it is blank. A null or blank
 * html gives a plain-text clip instead of an HTML one.
 */
fun khmdPlatformClipData(label: String, plainText: String, html: String?): ClipData {
    val safeLabel = label.trim().take(80).ifBlank { "khMarkdown 平台内容" }
    return if (html.isNullOrBlank()) ClipData.newPlainText(safeLabel, plainText) else ClipData.newHtmlText(safeLabel, plainText, html)
}
