/*
 * Stages content shared into the app through send intents as directories under the app's files
 * directory, and hands them out one at a time. capture copies the subject, the text and each
 * stream into a hidden partial directory, writes a manifest, then renames the directory into
 * place, so peek only lists finished entries. peek returns the entry whose name sorts lowest, and
 * the caller passes it to complete to delete it once it is handled. All three share the inbox
 * directory and are synchronized on the object, so a capture never interleaves with a read or a
 * delete.
 */
package com.dorsania.khmarkdown

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import android.provider.OpenableColumns
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object KhmdShareInbox {
    private const val MAX_ITEMS = 20
    private const val MAX_FILE_BYTES = 25L * 1024 * 1024
    private const val MAX_TEXT_CHARS = 2 * 1024 * 1024

    private fun root(context: Context): File =
        File(context.filesDir, "share-inbox").apply { mkdirs() }

    @Synchronized
    fun capture(context: Context, intent: Intent?): Boolean {
        // Returns false without touching disk for a null intent, a non-send action or an intent
        // that carries nothing; copy failures throw instead.
        val source = intent ?: return false
        if (source.action != Intent.ACTION_SEND && source.action != Intent.ACTION_SEND_MULTIPLE) return false
        val subject = source.getStringExtra(Intent.EXTRA_SUBJECT).orEmpty().take(500)
        val text = source.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString().orEmpty().take(MAX_TEXT_CHARS)
        // A linked set drops a Uri that appears both in the stream extra and in the clip data, and
        // keeps first-seen order.
        val uris = linkedSetOf<Uri>()
        if (source.action == Intent.ACTION_SEND) (source.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri)?.let(uris::add)
        else source.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)?.let(uris::addAll)
        source.clipData?.let { clipData ->
            for (index in 0 until clipData.itemCount) {
                clipData.getItemAt(index).uri?.let(uris::add)
            }
        }
        if (subject.isBlank() && text.isBlank() && uris.isEmpty()) return false
        val inbox = root(context)
        // Hidden partial directories left by an interrupted capture are removed first, so they do
        // not count toward the limit.
        inbox.listFiles { file -> file.isDirectory && file.name.startsWith('.') }.orEmpty()
            .forEach { it.deleteRecursively() }
        // Sorted oldest first, then every directory except the newest 19 is deleted; with 25
        // entries, dropLast(19) leaves the 6 oldest to delete, and the new entry brings the count
        // to 20.
        inbox.listFiles { file -> file.isDirectory }.orEmpty().sortedBy { it.lastModified() }
            .dropLast(MAX_ITEMS - 1).forEach { it.deleteRecursively() }

        // Leading with the millisecond clock lets peek treat the lowest name as the earliest
        // capture; the UUID keeps two captures made in the same millisecond apart.
        val id = "${System.currentTimeMillis()}-${UUID.randomUUID()}"
        val temporary = File(inbox, ".$id.partial")
        check(temporary.mkdirs()) { "无法创建分享收集临时目录" }
        try {
            val files = JSONArray()
            uris.take(50).forEachIndexed { index, uri ->
                val mimeType = context.contentResolver.getType(uri)
                    .orEmpty().ifBlank { source.type.orEmpty() }.take(120)
                val name = displayName(context, uri).take(180)
                    .ifBlank { "分享文件-${index + 1}" }
                val target = File(temporary, "item-${index + 1}.bin")
                // A file Uri is read with this app's rights, so one inside its own data directory
                // is refused.
                require(uri.scheme != "file" || !File(uri.path.orEmpty()).canonicalPath
                    .startsWith(File(context.applicationInfo.dataDir).canonicalPath + File.separator)) { "无法读取分享文件" }
                val input = context.contentResolver.openInputStream(uri)
                    ?: throw IllegalArgumentException("无法读取分享文件")
                var copiedBytes = 0L
                target.outputStream().use { output ->
                    input.use { source ->
                        val buffer = ByteArray(32 * 1024)
                        while (true) {
                            val count = source.read(buffer)
                            if (count < 0) break
                            copiedBytes += count
                            // Checked before the write, so the chunk that crosses 25 MiB is never
                            // written; the catch below then removes the whole partial directory.
                            require(copiedBytes <= MAX_FILE_BYTES) { "单个分享文件不能超过 25 MB" }
                            output.write(buffer, 0, count)
                        }
                    }
                    output.flush()
                }
                require(copiedBytes > 0) { "分享文件为空" }
                files.put(JSONObject().put("file", target.name)
                    .put("mimeType", mimeType).put("displayName", name))
            }
            File(temporary, "manifest.json")
                .writeText(JSONObject().put("id", id).put("subject", subject)
                    .put("text", text).put("files", files).toString(), Charsets.UTF_8)
            check(temporary.renameTo(File(inbox, id))) { "无法提交分享收集项" }
            return true
        } catch (error: Throwable) {
            temporary.deleteRecursively()
            throw error
        }
    }

    @Synchronized
    internal fun peek(context: Context): PendingSharedItem? {
        // Skips hidden staging directories; minByOrNull picks the earliest capture by name, or
        // returns null when the inbox is empty.
        val directory = root(context).listFiles { file ->
            file.isDirectory && !file.name.startsWith('.')
        }.orEmpty().minByOrNull { it.name } ?: return null
        return try {
            val manifest = JSONObject(File(directory, "manifest.json").readText(Charsets.UTF_8))
            val array = manifest.getJSONArray("files")
            val files = buildList {
                for (index in 0 until array.length()) {
                    val item = array.getJSONObject(index)
                    // Resolving to a canonical path and comparing the parent rejects manifest
                    // names that point outside the entry, such as names with .. segments.
                    val file = File(directory, item.getString("file")).canonicalFile
                    require(file.parentFile == directory.canonicalFile && file.isFile) {
                        "分享暂存文件无效"
                    }
                    add(PendingSharedFile(
                        file,
                        item.getString("mimeType"),
                        item.getString("displayName"),
                    ))
                }
            }
            PendingSharedItem(
                manifest.getString("id"),
                manifest.getString("subject"),
                manifest.getString("text"),
                files,
                directory,
            )
        } catch (_: Throwable) {
            // Bad JSON, a missing key or an invalid file drops the whole entry, so the next peek
            // moves on to the following entry instead of failing again.
            directory.deleteRecursively()
            null
        }
    }

    @Synchronized
    internal fun complete(item: PendingSharedItem) {
        item.directory.deleteRecursively()
    }

    fun formatText(subject: String, text: String): String {
        val cleanSubject = subject.trim().take(120)
        val cleanText = text.trim()
        val link = Regex("https?://\\S+").find(cleanText)?.value
        val body = link?.let { cleanText.replaceFirst(it, "").trim() } ?: cleanText
        return buildString {
            if (cleanSubject.isNotBlank()) append("# ").append(cleanSubject).append("\n\n")
            if (body.isNotBlank()) append(body).append('\n')
            if (link != null) append("\n来源：").append(link).append('\n')
            if (isEmpty()) append("# 收集内容\n")
        }
    }

    private fun displayName(context: Context, uri: Uri): String {
        if (uri.scheme == "content") {
            context.contentResolver.query(
                uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null,
            )?.use { cursor ->
                if (cursor.moveToFirst()) return cursor.getString(0).orEmpty()
            }
        }
        return uri.lastPathSegment.orEmpty().substringAfterLast('/')
    }
}
