/*
 * Stand-in for the khMarkdown sync relay (https://relay.example/sync/api/v2/...), used by the tests
 * and the start harness in place of the real service. It keeps in memory what it is sent: encrypted
 * objects per vault with revisions and tombstones, a change feed with sequence cursors, chunked
 * upload sessions, storage stats and the desktop's active document. Relay tokens are issued by the
 * account stand-in and checked here.
 */
package stubs.services

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Serves the relay routes from in-memory vaults, keyed by lower-cased id and created on first use.
 * handle runs under the instance lock: answer requires a bearer token issued by issueToken,
 * unexpired and for the addressed vault, before routing to a handler, and the result is then
 * logged in requests. Direct writes and completed chunked uploads must first match If-Match or the
 * base revision. Stores with bytes must also fit the quota. record then stores the revision and
 * appends a change numbered one past the last, which the changes route pages by cursor.
 */
class KhmdRelayStandIn {
    /** One revision of an object; null bytes is a tombstone. */
    class StoredObject(val revisionId: String, val bytes: ByteArray?, val updatedAt: Long)

    class Change(val sequence: Long, val objectId: String, val revisionId: String, val operation: String, val at: Long)

    class UploadSession(
        val sessionId: String,
        val objectId: String,
        val revisionId: String,
        val baseRevisionId: String,
        val idempotencyKey: String,
        val totalBytes: Long,
        val payloadHash: String,
        val chunkSize: Int,
    ) {
        val chunkCount = ((totalBytes + chunkSize - 1) / chunkSize).toInt()
        val chunks = sortedMapOf<Int, ByteArray>()
        val receivedBytes get() = chunks.values.sumOf { it.size.toLong() }
    }

    class ActiveDocument(val objectId: String, val assetObjectIds: List<String>, val updatedAt: Long, val expiresAt: Long)

    class Vault(val vaultId: String) {
        val objects = LinkedHashMap<String, StoredObject>()
        val changes = ArrayList<Change>()
        val uploads = LinkedHashMap<String, UploadSession>()
        var quotaBytes = 0L
        var activeDocument: ActiveDocument? = null
        val usedBytes get() = objects.values.sumOf { it.bytes?.size?.toLong() ?: 0L }
    }

    private class Grant(val vaultId: String, val deviceId: String, val expiresAt: Long)

    val vaults = LinkedHashMap<String, Vault>()
    private val tokens = HashMap<String, Grant>()

    /** Chunk size handed to new upload sessions (the client takes 256 KiB to 4 MiB). */
    var chunkSize = 262_144

    /** Largest change page; the client's limit parameter is honoured below it (10 when absent). */
    var maxPageSize = 100

    @Synchronized
    fun issueToken(vaultId: String, deviceId: String, quotaBytes: Long, ttlSeconds: Long): String {
        vault(vaultId).quotaBytes = quotaBytes
        return "rt_${randomToken()}".also { tokens[it] = Grant(vaultId, deviceId, nowSeconds() + ttlSeconds) }
    }

    @Synchronized
    fun revokeDevice(deviceId: String) {
        tokens.values.removeIf { it.deviceId == deviceId }
    }

    /** The desktop's active document of a vault; a null objectId clears it. */
    @Synchronized
    fun setActiveDocument(vaultId: String, objectId: String?, assetObjectIds: List<String> = emptyList(), ttlSeconds: Long = 600) {
        val now = System.currentTimeMillis()
        vault(vaultId).activeDocument = objectId?.let { ActiveDocument(it.lowercase(), assetObjectIds, now, now + ttlSeconds * 1000) }
    }

    private fun vault(vaultId: String) = vaults.getOrPut(vaultId.lowercase()) { Vault(vaultId.lowercase()) }

    /** Every request answered, as "METHOD path [Range] status", for tests to read. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    @Synchronized
    internal fun handle(call: StubCall) = answer(call).also {
        requests += listOfNotNull(call.method, call.path, call.header("Range"), call.status).joinToString(" ")
    }

    private fun answer(call: StubCall) = call.answer {
        val segments = call.path.trim('/').split('/')
        if (segments.size < 5 || segments.take(3) != listOf("api", "v2", "vaults")) throw StubHttpError(404, "没有这个地址")
        val vaultId = segments[3]
        val grant = call.bearer()?.let(tokens::get)?.takeIf { it.expiresAt > nowSeconds() }
            ?: throw StubHttpError(401, "同步凭证无效或已过期")
        if (!grant.vaultId.equals(vaultId, ignoreCase = true)) throw StubHttpError(403, "同步凭证不属于这个保险库")
        val vault = vault(vaultId)
        call.route("PUT /api/v2/vaults/*/objects/*")?.let { return@answer write(call, vault, it[1], call.body) }
        call.route("DELETE /api/v2/vaults/*/objects/*")?.let { return@answer write(call, vault, it[1], null) }
        call.route("GET /api/v2/vaults/*/objects/*")?.let { return@answer read(call, vault, it[1]) }
        call.route("GET /api/v2/vaults/*/changes")?.let { return@answer changes(call, vault) }
        call.route("POST /api/v2/vaults/*/uploads")?.let { return@answer createUpload(call, vault) }
        call.route("PUT /api/v2/vaults/*/uploads/*/chunks/*")?.let { return@answer putChunk(call, vault, it[1], it[2]) }
        call.route("POST /api/v2/vaults/*/uploads/*/complete")?.let { return@answer completeUpload(call, vault, it[1]) }
        call.route("DELETE /api/v2/vaults/*/uploads")?.let { return@answer cleanup(call, vault) }
        call.route("GET /api/v2/vaults/*/stats")?.let { return@answer call.json(200, stats(vault)) }
        call.route("GET /api/v2/vaults/*/active-document")?.let { return@answer call.json(200, activeDocument(vault)) }
        call.route("PUT /api/v2/vaults/*/active-document")?.let {
            // What a desktop sends when the user switches documents.
            val body = call.json()
            val assets = body.optJSONArray("assetObjectIds") ?: JSONArray()
            setActiveDocument(vaultId, (body.opt("objectId") as? String)?.ifBlank { null },
                (0 until assets.length()).map(assets::getString), body.optLong("ttlSeconds", 600))
            return@answer call.json(200, activeDocument(vault))
        }
        throw StubHttpError(404, "没有这个地址")
    }

    private fun matches(ifMatch: String, current: StoredObject?): Boolean =
        if (ifMatch == "*") current?.bytes == null else current?.revisionId == ifMatch

    private fun record(vault: Vault, objectId: String, revisionId: String, bytes: ByteArray?): Change {
        val now = System.currentTimeMillis()
        vault.objects[objectId] = StoredObject(revisionId, bytes, now)
        val change = Change((vault.changes.lastOrNull()?.sequence ?: 0L) + 1, objectId, revisionId, if (bytes == null) "delete" else "put", now)
        vault.changes += change
        return change
    }

    private fun checkQuota(vault: Vault, objectId: String, newBytes: Long) {
        val replaced = vault.objects[objectId]?.bytes?.size?.toLong() ?: 0L
        if (vault.usedBytes - replaced + newBytes > vault.quotaBytes) throw StubHttpError(413, "云端空间不足")
    }

    private fun written(objectId: String, revisionId: String, vault: Vault) = JSONObject()
        .put("objectId", objectId)
        .put("revisionId", revisionId)
        .put("sequence", vault.changes.lastOrNull { it.objectId == objectId && it.revisionId == revisionId }?.sequence ?: 0L)

    /** PUT (bytes) or DELETE (null) of an object, checked against If-Match. */
    private fun write(call: StubCall, vault: Vault, rawObjectId: String, bytes: ByteArray?) {
        val objectId = rawObjectId.lowercase()
        val revisionId = (call.header("X-Revision-Id") ?: call.header("Idempotency-Key"))?.lowercase()
        if (!isUuid(revisionId)) throw StubHttpError(400, "缺少有效的修订标识")
        val ifMatch = call.header("If-Match")?.trim()?.removeSurrounding("\"")?.lowercase()
            ?: throw StubHttpError(428, "缺少 If-Match")
        if (bytes != null && bytes.isEmpty()) throw StubHttpError(400, "对象内容为空")
        val current = vault.objects[objectId]
        // A replay of the revision already stored is answered as success.
        if (current?.revisionId == revisionId) return call.json(200, written(objectId, revisionId!!, vault))
        if (!matches(ifMatch, current)) {
            return call.json(409, JSONObject().put("error", "云端已有新版本")
                .put("currentRevisionId", current?.revisionId ?: JSONObject.NULL)
                .put("deleted", current != null && current.bytes == null))
        }
        if (bytes != null) checkQuota(vault, objectId, bytes.size.toLong())
        record(vault, objectId, revisionId!!, bytes)
        call.json(200, written(objectId, revisionId, vault))
    }

    /** GET of an object: 410 for a tombstone, Range with If-Range for resuming. */
    private fun read(call: StubCall, vault: Vault, rawObjectId: String) {
        val objectId = rawObjectId.lowercase()
        val current = vault.objects[objectId] ?: throw StubHttpError(404, "对象不存在")
        val bytes = current.bytes ?: return call.json(410, JSONObject()
            .put("objectId", objectId).put("revisionId", current.revisionId).put("deleted", true).put("deletedAt", current.updatedAt))
        val tag = "\"${current.revisionId}\""
        val headers = mutableMapOf("X-Revision-Id" to current.revisionId, "ETag" to tag, "Accept-Ranges" to "bytes")
        val range = Regex("""^bytes=(\d+)-(\d*)$""").matchEntire(call.header("Range")?.trim().orEmpty())
        val ifRange = call.header("If-Range")?.trim()
        if (range == null || (ifRange != null && ifRange != tag)) {
            return call.bytes(200, bytes, "application/octet-stream", headers)
        }
        val start = range.groupValues[1].toLong()
        if (start >= bytes.size) {
            return call.bytes(416, ByteArray(0), "", headers + ("Content-Range" to "bytes */${bytes.size}"))
        }
        val end = minOf(range.groupValues[2].toLongOrNull() ?: Long.MAX_VALUE, bytes.size - 1L)
        if (end < start) throw StubHttpError(416, "范围无效")
        call.bytes(206, bytes.copyOfRange(start.toInt(), end.toInt() + 1), "application/octet-stream",
            headers + ("Content-Range" to "bytes $start-$end/${bytes.size}"))
    }

    private fun changes(call: StubCall, vault: Vault) {
        val cursor = call.query["cursor"]?.toLongOrNull() ?: 0L
        if (cursor < 0) throw StubHttpError(400, "游标无效")
        val limit = (call.query["limit"]?.toIntOrNull() ?: 10).coerceIn(1, maxPageSize)
        val after = vault.changes.filter { it.sequence > cursor }
        val page = after.take(limit)
        val items = JSONArray()
        page.forEach { change ->
            items.put(JSONObject()
                .put("sequence", change.sequence)
                .put("objectId", change.objectId)
                .put("revisionId", change.revisionId)
                .put("operation", change.operation)
                .put("updatedAt", change.at))
        }
        call.json(200, JSONObject()
            .put("changes", items)
            .put("nextCursor", page.lastOrNull()?.sequence ?: cursor)
            .put("hasMore", after.size > page.size))
    }

    private fun sessionJson(session: UploadSession) = JSONObject()
        .put("sessionId", session.sessionId)
        .put("objectId", session.objectId)
        .put("revisionId", session.revisionId)
        .put("baseRevisionId", session.baseRevisionId)
        .put("status", "open")
        .put("chunkSize", session.chunkSize)
        .put("chunkCount", session.chunkCount)
        .put("totalBytes", session.totalBytes)
        .put("payloadHash", session.payloadHash)
        .put("receivedChunks", JSONArray(session.chunks.keys.toList()))

    private fun createUpload(call: StubCall, vault: Vault) {
        val body = call.json()
        val objectId = body.getString("objectId").lowercase()
        val revisionId = body.getString("revisionId").lowercase()
        val baseRevisionId = body.optString("baseRevisionId", "*").lowercase()
        val idempotencyKey = body.optString("idempotencyKey", revisionId)
        val totalBytes = body.getLong("totalBytes")
        val payloadHash = body.getString("payloadHash").lowercase()
        if (!isUuid(objectId) || !isUuid(revisionId)) throw StubHttpError(400, "对象或修订标识无效")
        if (totalBytes !in 1L..64L * 1024 * 1024 || !Regex("^[0-9a-f]{64}$").matches(payloadHash)) {
            throw StubHttpError(400, "上传大小或哈希无效")
        }
        val current = vault.objects[objectId]
        if (current?.revisionId == revisionId) {
            return call.json(200, written(objectId, revisionId, vault).put("status", "completed"))
        }
        vault.uploads.values.firstOrNull { it.idempotencyKey == idempotencyKey && it.objectId == objectId }?.let { existing ->
            if (existing.totalBytes != totalBytes || existing.payloadHash != payloadHash || existing.revisionId != revisionId) {
                throw StubHttpError(409, "同一上传键对应了不同内容")
            }
            return call.json(200, sessionJson(existing))
        }
        if (!matches(baseRevisionId, current)) {
            return call.json(409, JSONObject().put("error", "云端已有新版本").put("currentRevisionId", current?.revisionId ?: JSONObject.NULL))
        }
        checkQuota(vault, objectId, totalBytes)
        val session = UploadSession(UUID.randomUUID().toString(), objectId, revisionId, baseRevisionId, idempotencyKey, totalBytes, payloadHash, chunkSize)
        vault.uploads[session.sessionId] = session
        call.json(201, sessionJson(session))
    }

    private fun putChunk(call: StubCall, vault: Vault, sessionId: String, rawIndex: String) {
        val session = vault.uploads[sessionId.lowercase()] ?: throw StubHttpError(404, "上传会话不存在或已清理")
        val index = rawIndex.toIntOrNull()?.takeIf { it in 0 until session.chunkCount }
            ?: throw StubHttpError(400, "分块索引无效")
        val expected = minOf(session.chunkSize.toLong(), session.totalBytes - index.toLong() * session.chunkSize).toInt()
        if (call.body.size != expected) throw StubHttpError(400, "分块大小不符")
        call.header("X-Chunk-SHA256")?.let { if (!it.equals(sha256Hex(call.body), ignoreCase = true)) throw StubHttpError(400, "分块哈希不符") }
        session.chunks[index] = call.body
        call.json(200, JSONObject().put("sessionId", session.sessionId).put("index", index).put("receivedCount", session.chunks.size))
    }

    private fun completeUpload(call: StubCall, vault: Vault, sessionId: String) {
        val session = vault.uploads[sessionId.lowercase()] ?: throw StubHttpError(404, "上传会话不存在或已清理")
        val missing = (0 until session.chunkCount).filter { it !in session.chunks }
        if (missing.isNotEmpty()) {
            return call.json(409, JSONObject().put("error", "还有分块未上传").put("missingChunks", JSONArray(missing)))
        }
        val bytes = session.chunks.values.fold(ByteArray(0)) { all, chunk -> all + chunk }
        if (sha256Hex(bytes) != session.payloadHash) {
            vault.uploads.remove(session.sessionId)
            throw StubHttpError(422, "上传内容与哈希不符")
        }
        val current = vault.objects[session.objectId]
        if (current?.revisionId != session.revisionId) {
            if (!matches(session.baseRevisionId, current)) {
                vault.uploads.remove(session.sessionId)
                return call.json(409, JSONObject().put("error", "云端已有新版本").put("currentRevisionId", current?.revisionId ?: JSONObject.NULL))
            }
            checkQuota(vault, session.objectId, bytes.size.toLong())
            record(vault, session.objectId, session.revisionId, bytes)
        }
        vault.uploads.remove(session.sessionId)
        call.json(200, written(session.objectId, session.revisionId, vault).put("status", "completed"))
    }

    /** Every unfinished upload counts as cleanable. */
    private fun stale(vault: Vault): List<UploadSession> = vault.uploads.values.toList()

    private fun stats(vault: Vault): JSONObject {
        val stale = stale(vault)
        return JSONObject()
            .put("usedBytes", vault.usedBytes)
            .put("quotaBytes", vault.quotaBytes)
            .put("objectCount", vault.objects.values.count { it.bytes != null })
            .put("tombstoneCount", vault.objects.values.count { it.bytes == null })
            .put("pendingUploadCount", vault.uploads.size)
            .put("pendingUploadBytes", vault.uploads.values.sumOf { it.receivedBytes })
            .put("cleanupCount", stale.size)
            .put("cleanupBytes", stale.sumOf { it.receivedBytes })
            .put("updatedAt", System.currentTimeMillis())
    }

    private fun cleanup(call: StubCall, vault: Vault) {
        val stale = stale(vault)
        stale.forEach { vault.uploads.remove(it.sessionId) }
        call.json(200, JSONObject()
            .put("cleanedCount", stale.size)
            .put("reclaimedBytes", stale.sumOf { it.receivedBytes })
            .put("stats", stats(vault)))
    }

    private fun activeDocument(vault: Vault): JSONObject {
        val active = vault.activeDocument?.takeIf { it.expiresAt > System.currentTimeMillis() }
        return JSONObject().put("activeDocument", active?.let {
            JSONObject()
                .put("objectId", it.objectId)
                .put("assetObjectIds", JSONArray(it.assetObjectIds))
                .put("updatedAt", it.updatedAt)
                .put("expiresAt", it.expiresAt)
        } ?: JSONObject.NULL)
    }
}
