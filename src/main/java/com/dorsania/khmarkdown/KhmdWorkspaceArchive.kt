/*
 * Writes workspace folders and files into a zip backup led by a JSON manifest, and later extracts
 * such a backup into a staging directory while checking it against that manifest. Export validates
 * every item, hashes each file with SHA-256, then writes manifest.json followed by each file under
 * documents/ or assets/. Stage requires manifest.json as the first entry, validates its metadata,
 * then extracts each remaining entry, checking its declared size, running total, target location
 * and hash. Both directions share the size caps, the path normalizer, and the bounded copy and
 * hashing helpers, and stage deletes its staging directory on any failure.
 */
package com.dorsania.khmarkdown

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.io.deleteRecursively
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

internal object KhmdWorkspaceArchive {
    private const val SCHEMA = 1
    /**
     * Folders and files together count against this cap; the byte caps below are 4 GiB total, 5
     * MiB per document and 25 MiB per image.
     */
    private const val MAX_ENTRIES = 50_000
    private const val MAX_TOTAL_BYTES = 4L * 1024 * 1024 * 1024
    private const val MAX_DOCUMENT_BYTES = 5L * 1024 * 1024
    private const val MAX_IMAGE_BYTES = 25L * 1024 * 1024
    /**
     * Matches exactly 64 lowercase hex digits, the form File.sha256 produces; stage lowercases
     * manifest values before testing them.
     */
    private val SHA256 = Regex("^[0-9a-f]{64}$")

    /**
     * All checks run before the zip stream is opened, so a rejected workspace writes nothing to
     * output; the returned counts come from the input list.
     */
    fun export(output: OutputStream, folders: List<String>, files: List<WorkspaceArchiveFile>, now: Long = System.currentTimeMillis()): WorkspaceArchiveStats {
        require(files.size + folders.size <= MAX_ENTRIES) { "工作区项目过多，无法生成安全备份" }
        val normalizedFolders = folders.map(KhmdWorkspacePolicy::normalizeFolderPath)
        // Comparison ignores case, so "Notes" and "notes" count as the same folder and fail.
        require(normalizedFolders.map { it.lowercase(Locale.ROOT) }.distinct().size == normalizedFolders.size) { "工作区包含重复文件夹" }
        val prepared = files.map { file ->
            require(file.kind == "document" || file.kind == "image") { "备份项目类型无效" }
            require(file.source.isFile) { "备份项目不存在：${file.logicalPath}" }
            val path = safeArchivePath(file.logicalPath)
            if (file.kind == "document") require(path.endsWith(".khmd", ignoreCase = true) && file.source.length() <= MAX_DOCUMENT_BYTES) { "" }
            else require(KhmdSyncPathPolicy.isSafeAssetPath(path) && file.source.length() <= MAX_IMAGE_BYTES) { "图片文件超限" }
            // The kind prefix keeps documents and images apart, e.g. "a/b.png" as an image becomes
            // "assets/a/b.png".
            val zipPath = if (file.kind == "document") "documents/$path" else "assets/$path"
            JSONObject().put("kind", file.kind).put("path", path).put("zipPath", zipPath).put("size", file.source.length()).put("sha256", file.source.sha256()) to file
        }
        // Duplicates are judged on the prefixed zip path ignoring case, matching how stage rejects
        // them.
        require(prepared.map { (entry, _) -> entry.getString("zipPath").lowercase(Locale.ROOT) }.distinct().size == prepared.size) { "工作区包含重复文件路径" }
        val totalBytes = prepared.sumOf { (_, file) -> file.source.length() }
        require(totalBytes <= MAX_TOTAL_BYTES) { "工作区备份超过 4 GB 安全上限" }
        val manifest = JSONObject().put("schema", SCHEMA).put("createdAt", now).put("folders", JSONArray(normalizedFolders)).put("entries", JSONArray(prepared.map { it.first }))
        // The manifest goes first because stage refuses any archive whose first entry is not
        // manifest.json; closing the zip also closes the wrapped output.
        ZipOutputStream(output.buffered()).use { zip ->
            zip.putNextEntry(ZipEntry("manifest.json")); zip.write(manifest.toString(2).toByteArray(Charsets.UTF_8)); zip.closeEntry()
            prepared.forEach { (entry, file) -> zip.putNextEntry(ZipEntry(entry.getString("zipPath"))); file.source.inputStream().use { it.copyTo(zip, 32_768) }; zip.closeEntry() }
        }
        return WorkspaceArchiveStats(files.count { it.kind == "document" }, files.count { it.kind == "image" }, normalizedFolders.size, totalBytes)
    }

    /**
     * Any existing staging directory is wiped and recreated, so the result holds only files from
     * this archive.
     */
    fun stage(input: InputStream, stagingRoot: File): StagedWorkspaceArchive {
        if (stagingRoot.exists()) stagingRoot.deleteRecursively()
        check(stagingRoot.mkdirs()) { "无法创建恢复临时目录" }
        try {
        ZipInputStream(input.buffered()).use { zip ->
            val first = zip.nextEntry ?: throw IllegalArgumentException("")
            require(first.name == "manifest.json" && !first.isDirectory) { "" }
            // The manifest is read into memory with a 2 MiB ceiling.
            val manifest = JSONObject(readLimited(zip, 2L * 1024 * 1024).toString(Charsets.UTF_8))
            require(manifest.getInt("schema") == SCHEMA) { "不支持的工作区备份版本" }
            val archiveFolders = manifest.getJSONArray("folders").let { array -> buildList { for (index in 0 until array.length()) add(KhmdWorkspacePolicy.normalizeFolderPath(array.getString(index))) } }
            require(archiveFolders.map { it.lowercase(Locale.ROOT) }.distinct().size == archiveFolders.size) { "" }
            val entries = manifest.getJSONArray("entries")
            require(entries.length() + archiveFolders.size <= MAX_ENTRIES) { "" }
            val metadata = mutableMapOf<String, JSONObject>()
            val seenPaths = linkedSetOf<String>()
            repeat(entries.length()) { index ->
                val item = entries.getJSONObject(index)
                val kind = item.getString("kind")
                require(kind == "document" || kind == "image") { "备份项目类型无效" }
                val path = safeArchivePath(item.getString("path"))
                if (kind == "document") require(path.endsWith(".khmd", ignoreCase = true)) { "备份包含非 Markdown 文档" }
                else require(KhmdSyncPathPolicy.isSafeAssetPath(path)) { "备份包含不支持的图片路径" }
                val zipPath = safeArchivePath(item.getString("zipPath"))
                require(zipPath == if (kind == "document") "documents/$path" else "assets/$path") { "备份清单路径不一致" }
                val size = item.getLong("size")
                val maximum = if (kind == "document") MAX_DOCUMENT_BYTES else MAX_IMAGE_BYTES
                // Documents may be empty, while images need at least one byte.
                require((if (kind == "document") 0L else 1L) <= size && size <= maximum) { "备份项目大小无效" }
                val sha256 = item.getString("sha256").lowercase(Locale.ROOT)
                require(SHA256.matches(sha256)) { "备份项目哈希无效" }
                // Paths are unique ignoring case, and the next check does the same for zip paths.
                require(seenPaths.add(path.lowercase(Locale.ROOT))) { "" }
                require(metadata.keys.none { it.equals(zipPath, ignoreCase = true) }) { "" }
                metadata[zipPath] = item
            }
            val documents = mutableListOf<WorkspaceArchiveFile>()
            val images = mutableListOf<WorkspaceArchiveFile>()
            val seenZip = linkedSetOf<String>()
            var actualBytes = 0L
            // Every entry after the manifest must name a manifest item and appear only once.
            while (true) {
                val zipEntry = zip.nextEntry ?: break
                require(!zipEntry.isDirectory) { "" }
                val zipPath = safeArchivePath(zipEntry.name)
                val item = metadata[zipPath] ?: throw IllegalArgumentException("")
                require(seenZip.add(zipPath)) { "" }
                val size = item.getLong("size")
                // Streamed entries report size -1, so the declared size is only compared when the
                // header carries one.
                require(zipEntry.size < 0L || zipEntry.size == size) { "备份项目大小不一致" }
                // Reject entries with a suspiciously high compression ratio.
                require(zipEntry.compressedSize <= 0L || size / zipEntry.compressedSize <= 200L) { "" }
                // The declared size is added here; copyExact below makes the written byte count
                // equal it.
                actualBytes += size
                require(actualBytes <= MAX_TOTAL_BYTES) { "备份解压总量超过 4 GB" }
                // Extracted files must stay inside the staging directory.
                val target = File(stagingRoot, zipPath).canonicalFile
                // Appending the separator stops a sibling such as "staging2" from passing a prefix
                // test against "staging".
                require(target.path.startsWith(stagingRoot.canonicalPath + File.separator)) { "" }
                val parent = target.parentFile ?: throw IllegalStateException("")
                if (!parent.exists()) check(parent.mkdirs()) { "无法创建恢复目录" }
                target.outputStream().use { output -> copyExact(zip, output, size) }
                // The hash is taken from the file as written to disk.
                require(target.sha256() == item.getString("sha256").lowercase(Locale.ROOT)) { "" }
                // The record keeps the manifest's unprefixed path, not the zip path.
                val staged = WorkspaceArchiveFile(item.getString("kind"), item.getString("path"), target)
                if (staged.kind == "document") documents += staged else images += staged
            }
            // Fails if any manifest item never appeared in the archive.
            require(seenZip == metadata.keys) { "备份项目不完整" }
            return StagedWorkspaceArchive(stagingRoot, archiveFolders, documents, images, actualBytes)
        }
        } catch (error: Throwable) {
            // Partial extraction is removed before the original error propagates.
            stagingRoot.deleteRecursively()
            throw error
        }
    }

    /**
     * Turns backslashes into slashes and drops leading slashes, e.g. "\docs\a.khmd" becomes
     * "docs/a.khmd", then rejects blank paths, paths over 1024 UTF-8 bytes, empty, "." or ".."
     * segments, and any colon.
     */
    private fun safeArchivePath(raw: String): String {
        val normalized = raw.replace('\\', '/').trimStart('/')
        require(normalized.isNotBlank() && normalized.toByteArray(Charsets.UTF_8).size <= 1024) { "备份路径无效" }
        normalized.split('/').forEach { segment -> require(segment.isNotBlank() && segment != "." && segment != "..") { "" } }
        require(!normalized.contains(':')) { "" }
        return normalized
    }

    /**
     * Only a ceiling applies here, since no exact length is passed.
     */
    private fun readLimited(input: InputStream, limit: Long): ByteArray = ByteArrayOutputStream().also { copyExact(input, it, limitOverride = limit) }.toByteArray()
    /**
     * limitOverride defaults to exact, or no limit, and the check runs before each chunk is
     * written; with exact 10, a 12-byte stream fails mid-copy and an 8-byte stream fails after the
     * loop.
     */
    private fun copyExact(input: InputStream, output: OutputStream, exact: Long? = null, limitOverride: Long = exact ?: Long.MAX_VALUE) {
        var total = 0L; val buffer = ByteArray(32_768)
        while (true) { val read = input.read(buffer); if (read < 0) break; total += read; require(total <= limitOverride) { "备份项目超过声明大小" }; output.write(buffer, 0, read) }
        exact?.let { require(total == it) { "备份项目大小不一致" } }
    }
    /**
     * Each byte becomes two lowercase hex digits, giving the 64-character form SHA256 expects.
     */
    private fun File.sha256(): String = MessageDigest.getInstance("SHA-256").also { digest -> inputStream().use { stream -> val buffer = ByteArray(32_768); while (true) { val read = stream.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) } } }.digest().joinToString("") { "%02x".format(it) }
}
