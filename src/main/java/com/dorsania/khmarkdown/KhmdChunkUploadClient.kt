/*
 * Uploads a local encrypted envelope file to a relay in fixed-size chunks and resumes from
 * whichever chunks the server reports it already holds. upload first checks the file against the
 * expected hash, then calls create to open or resume a session and validates that session against
 * the local file. It then sends each missing chunk in index order through uploadChunk and finishes
 * with complete. Every HTTP step maps status codes the same way: 2xx continues, 401 gives "auth",
 * 429 and 5xx give "retry", and anything else gives "blocked". The first non-continuing outcome
 * ends the whole upload.
 */
package com.dorsania.khmarkdown

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

import javax.net.ssl.HttpsURLConnection

import org.json.JSONObject

/**
 * Both timeouts are in milliseconds, as HttpURLConnection expects, and apply to every connection
 * made by open.
 */
class KhmdChunkUploadClient(private val connectTimeout: Int = 10_000, private val readTimeout: Int = 20_000) {
    fun upload(relayUrl: String, vaultId: String, relayToken: String, objectId: String, revisionId: String, baseRevisionId: String?, envelope: File, payloadHash: String): KhmdChunkUploadOutcome {
        return try {
            require(envelope.isFile && envelope.length() > 0L) { "图片同步密文不存在" }
            // The whole file is hashed before any network call, so an envelope that changed after
            // payloadHash was computed fails here and becomes "blocked".
            require(sha256File(envelope) == payloadHash) { "图片同步密文哈希已变化" }
            val (immediate, session) = create(relayUrl, vaultId, relayToken, objectId, revisionId, baseRevisionId, envelope.length(), payloadHash)
            // A non-null immediate outcome means create got an auth, retry or blocked status, and
            // it is returned as is.
            immediate?.let { return it }
            session ?: return KhmdChunkUploadOutcome("retry", "分块上传会话响应为空")
            if (session.optString("status") == "completed") return KhmdChunkUploadOutcome("success")
            val sessionId = session.getString("sessionId")
            val chunkSize = session.getInt("chunkSize")
            val chunkCount = session.getInt("chunkCount")
            // chunkSize must be between 256 KiB and 4 MiB; a missing field throws JSONException,
            // which is also reported as "blocked".
            require(sessionId.isUuid() && chunkSize in 262_144..4_194_304) { "分块上传会话无效" }
            // This is ceiling division. For example, 1,000,000 bytes with 262,144-byte chunks
            // gives 1,262,143 / 262,144 = 4 chunks.
            require(chunkCount == ((envelope.length() + chunkSize - 1L) / chunkSize).toInt()) { "分块数量不一致" }
            require(session.getLong("totalBytes") == envelope.length() && session.getString("payloadHash") == payloadHash) { "分块上传会话与本地密文不一致" }
            val received = mutableSetOf<Int>()
            val array = session.getJSONArray("receivedChunks")
            for (index in 0 until array.length()) {
                val value = array.getInt(index)
                // A single out-of-range index rejects the whole session instead of being ignored;
                // duplicates collapse in the set.
                require(value in 0 until chunkCount) { "服务端返回了无效分块索引" }
                received.add(value)
            }
            RandomAccessFile(envelope, "r").use { file ->
                for (index in 0 until chunkCount) {
                    // Chunks the server already holds are skipped, so a later call with the same
                    // session resumes where the last one stopped.
                    if (index in received) continue
                    val offset = index.toLong() * chunkSize
                    // Only the last chunk is short; in the 1,000,000-byte example chunk 3 is
                    // 1,000,000 − 786,432 = 213,568 bytes.
                    val size = minOf(chunkSize.toLong(), envelope.length() - offset).toInt()
                    val bytes = ByteArray(size)
                    file.seek(offset)
                    file.readFully(bytes)
                    // The first chunk that fails returns its outcome at once, so complete is only
                    // reached after every missing chunk succeeded.
                    uploadChunk(relayUrl, vaultId, relayToken, sessionId, index, bytes)?.let { return it }
                }
            }
            complete(relayUrl, vaultId, relayToken, sessionId)
        } catch (error: IOException) {
            // Timeouts and connection errors land here and are treated as transient.
            KhmdChunkUploadOutcome("retry", "图片分块上传失败：${error.message ?: "稍后自动重试"}")
        } catch (error: Throwable) {
            // Everything else lands here, including failed require checks, JSON errors and a
            // non-HTTPS relay URL failing the cast in open.
            KhmdChunkUploadOutcome("blocked", "图片同步准备失败：${error.message ?: "未知错误"}")
        }
    }

    /**
     * Exactly one side of the pair is non-null: the parsed session on 2xx, or an outcome
     * otherwise.
     */
    private fun create(relayUrl: String, vaultId: String, relayToken: String, objectId: String, revisionId: String, baseRevisionId: String?, totalBytes: Long, payloadHash: String): Pair<KhmdChunkUploadOutcome?, JSONObject?> {
        val connection = open("$relayUrl/api/v2/vaults/$vaultId/uploads", "POST", relayToken)
        return try {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            val body = JSONObject()
                .put("objectId", objectId)
                .put("revisionId", revisionId)
                .put("baseRevisionId", baseRevisionId ?: "*")
                .put("idempotencyKey", revisionId)
                .put("totalBytes", totalBytes)
                .put("payloadHash", payloadHash)
                .toString().toByteArray(Charsets.UTF_8)
            connection.setFixedLengthStreamingMode(body.size)
            connection.outputStream.use { it.write(body) }
            // responseCode is read before readResponse, which relies on it to choose the error or
            // input stream.
            val code = connection.responseCode
            val response = connection.readResponse()
            when {
                code in 200..299 -> null to JSONObject(response)
                code == 401 -> KhmdChunkUploadOutcome("auth", "同步凭证需要刷新") to null
                code == 429 || code in 500..599 -> KhmdChunkUploadOutcome("retry", serverMessage(code, response)) to null
                else -> KhmdChunkUploadOutcome("blocked", serverMessage(code, response)) to null
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun uploadChunk(relayUrl: String, vaultId: String, relayToken: String, sessionId: String, index: Int, bytes: ByteArray): KhmdChunkUploadOutcome? {
        val connection = open("$relayUrl/api/v2/vaults/$vaultId/uploads/$sessionId/chunks/$index", "PUT", relayToken)
        return try {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/octet-stream")
            connection.setRequestProperty("X-Chunk-SHA256", sha256(bytes))
            connection.setFixedLengthStreamingMode(bytes.size)
            connection.outputStream.use { it.write(bytes) }
            val code = connection.responseCode
            val response = connection.readResponse()
            // Null tells upload to move on to the next chunk.
            if (code in 200..299) null else when {
                code == 401 -> KhmdChunkUploadOutcome("auth", "同步凭证需要刷新")
                code == 429 || code in 500..599 -> KhmdChunkUploadOutcome("retry", serverMessage(code, response))
                else -> KhmdChunkUploadOutcome("blocked", serverMessage(code, response))
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun complete(relayUrl: String, vaultId: String, relayToken: String, sessionId: String): KhmdChunkUploadOutcome {
        // This request is sent with no body.
        val connection = open("$relayUrl/api/v2/vaults/$vaultId/uploads/$sessionId/complete", "POST", relayToken)
        return try {
            val code = connection.responseCode
            val response = connection.readResponse()
            when {
                code in 200..299 -> KhmdChunkUploadOutcome("success")
                code == 401 -> KhmdChunkUploadOutcome("auth", "同步凭证需要刷新")
                code == 429 || code in 500..599 -> KhmdChunkUploadOutcome("retry", serverMessage(code, response))
                else -> KhmdChunkUploadOutcome("blocked", serverMessage(code, response))
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun open(url: String, method: String, relayToken: String): HttpsURLConnection {
        return (URL(url).openConnection() as HttpsURLConnection).apply {
            requestMethod = method
            connectTimeout = this@KhmdChunkUploadClient.connectTimeout
            readTimeout = this@KhmdChunkUploadClient.readTimeout
            useCaches = false
            setRequestProperty("Authorization", "Bearer $relayToken")
        }
    }

    private fun HttpURLConnection.readResponse(): String {
        // Status 400 and above is read from errorStream, which may be null; that case yields an
        // empty string.
        val stream = if (responseCode >= 400) errorStream else inputStream
        return stream?.use {
            val output = ByteArray(64 * 1024)
            // Reads until the stream ends or 64 KiB are held, since a reply may arrive in several
            // reads; only the bytes read are decoded.
            var count = 0
            while (count < output.size) {
                val read = it.read(output, count, output.size - count)
                if (read < 0) break
                count += read
            }
            if (count <= 0) "" else String(output, 0, count, Charsets.UTF_8)
        }.orEmpty()
    }

    /**
     * A body that is not JSON, or that has no "error" field, falls back to a generic text carrying
     * the status code.
     */
    private fun serverMessage(status: Int, response: String): String {
        val message = try {
            JSONObject(response).optString("error")
        } catch (_: Throwable) {
            ""
        }
        return if (message.isBlank()) "同步服务返回错误（$status）" else "同步失败：$message"
    }

    private fun sha256(bytes: ByteArray): String {
        // The result is lowercase hex, 64 characters, matching the format compared against
        // payloadHash.
        return MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }

    /**
     * The file is streamed in 256 KiB blocks, so large envelopes are hashed without being loaded
     * whole.
     */
    private fun sha256File(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(256 * 1024)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * The id must have 8-4-4-4-12 hex groups, a version digit from 1 to 8 and a variant digit of
     * 8, 9, a or b.
     */
    private fun String.isUuid(): Boolean = matches(Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[1-8][0-9a-fA-F]{3}-[89abAB][0-9a-fA-F]{3}-[0-9a-fA-F]{12}$"))
}
