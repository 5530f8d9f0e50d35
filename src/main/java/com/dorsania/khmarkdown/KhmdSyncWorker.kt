/*
 * Runs one background sync pass for the Markdown vault as a WorkManager worker. It pushes queued
 * local document and image operations to a relay server, then pulls the server's change feed and
 * applies remote revisions to local files and the database. doWork fixes the order: vault check
 * and any vault switch, a local image scan, the relay token, priority downloads, an upload batch,
 * then paged pulls, with one forced token refresh and one repeat whenever a request answers 401.
 * Envelopes are cached on disk by operation or revision id, so interrupted transfers can be resent
 * or resumed. Progress, errors and storage stats go to the khmd_sync_runtime preferences, and a
 * process-wide flag keeps two passes from overlapping.
 */
package com.dorsania.khmarkdown

import android.content.Context
import android.util.AtomicFile
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject
import kotlin.random.Random

/**
 * Each instance serves one run. The database handle, attemptedPriorityAssets and priorityAttempts
 * live only for that run, while lasting state sits in preferences, the database and files under
 * filesDir and cacheDir.
 */
class KhmdSyncWorker(appContext: Context, params: WorkerParameters) : Worker(appContext, params) {
    /**
     * Opened when the worker is built, so every exit from doWork closes it, including the early
     * returns before the main try.
     */
    private val database = KhmdDatabase(applicationContext).apply { ensureReady() }
    private val runtime = applicationContext.getSharedPreferences("khmd_sync_runtime", Context.MODE_PRIVATE)
    /**
     * Asset ids already tried by servePriorityAssets in this run. servePriorityObject is called
     * before each pulled change, so this set keeps a failing asset from being downloaded again
     * within the same run.
     */
    private val attemptedPriorityAssets = HashSet<String>()
    /**
     * Counts priority document downloads in this run; servePriorityDocument stops after two and
     * leaves the id stored for a later run.
     */
    private var priorityAttempts = 0

    override fun doWork(): Result {
        // Only one doWork body runs at a time in this process. A second worker closes its own
        // database handle and asks WorkManager to retry.
        if (!ACTIVE.compareAndSet(false, true)) {
            database.close()
            return Result.retry()
        }
        // A null result means there is no vault to sync. Account errors choose retry or success by
        // their retryable flag. Any other throwable is rethrown after the flag and the database
        // are released.
        val configuredConfig = try {
            KhmdAccountClient(applicationContext).ensureAccountVault()
        } catch (error: KhmdAccountException) {
            runtime.edit().putString("last_error", error.message).apply()
            ACTIVE.set(false)
            database.close()
            return if (error.retryable) Result.retry() else Result.success()
        } catch (error: Throwable) {
            ACTIVE.set(false)
            database.close()
            throw error
        }
        // With no vault the run finishes as success, so WorkManager does not reschedule it.
        val vaultConfig = configuredConfig ?: run {
            ACTIVE.set(false)
            database.close()
            return Result.success()
        }
        // Marks the run as started before any network work; the finally block below resets these
        // keys on every exit from the try.
        runtime.edit()
            .putBoolean("running", true)
            .putLong("running_since", System.currentTimeMillis())
            .putLong("heartbeat_at", System.currentTimeMillis())
            // A continuation queued by the last run has now started.
            .putBoolean("continuing", false)
            .remove("continuing_since")
            .putString("phase", "preparing")
            .putInt("phase_current", 0)
            .putInt("phase_total", 0)
            .apply()
        try {
            // The vault switch and image scan run before uploads, so the queue already holds this
            // vault's operations. Any failure here, such as an empty, oversized or unsupported
            // image, ends the run with retry.
            try {
                prepareActiveVault(vaultConfig)
                reconcileAssets()
            } catch (error: Throwable) {
                runtime.edit()
                    .putString("last_error", "准备同步保险库失败：${error.message ?: "稍后自动重试"}")
                    .apply()
                return Result.retry()
            }
            // Without force a stored token may be reused; only a later 401 leads to a forced
            // refresh.
            var config = try {
                KhmdAccountClient(applicationContext).ensureRelayToken(vaultConfig)
            } catch (error: KhmdAccountException) {
                runtime.edit().putString("last_error", error.message).apply()
                return if (error.retryable) Result.retry() else Result.success()
            }
            // Priority downloads run before the upload batch. An auth outcome gets one forced
            // token refresh and a second attempt whose result is not examined. Other outcomes are
            // only stored as last_error, and the run continues in every case.
            servePriorityObject(config)?.let { outcome ->
                if (outcome.kind == "auth") {
                    try {
                        config = KhmdAccountClient(applicationContext).ensureRelayToken(config, force = true)
                        servePriorityObject(config)
                    } catch (error: KhmdAccountException) {
                        runtime.edit().putString("last_error", error.message).apply()
                    }
                } else {
                    runtime.edit().putString("last_error", outcome.message).apply()
                }
            }
            // retryNeeded turns an otherwise successful pull into Result.retry, so leftover upload
            // work gets another run.
            var retryNeeded = false
            var uploadedCount = 0
            // The progress total is taken once, so operations queued during the run are not
            // counted. Example: 3 queued and 2 retrying give a total of 5, and the reported
            // current value never passes 5.
            val initialUploadSummary = database.syncQueueSummary()
            val totalUploadCount = initialUploadSummary.queued + initialUploadSummary.retrying
            // At most MAX_BATCH (20) operations per run. An iteration where markSyncStarted fails
            // still uses up one of them.
            for (attempt in 0 until MAX_BATCH) {
                updatePhase("uploading", (uploadedCount + 1).coerceAtMost(totalUploadCount), totalUploadCount)
                uploadedCount++
                val now = System.currentTimeMillis()
                val operation = database.nextReadySyncOperation(now)
                // With nothing ready the batch ends; retryNeeded records whether the summary still
                // counts retrying operations.
                if (operation == null) {
                    retryNeeded = database.syncQueueSummary().retrying > 0
                    break
                }
                if (!database.markSyncStarted(operation.operationId, now)) continue
                var uploadResult = upload(config, operation)
                // A 401 gets one forced token refresh and one repeat of the same operation. If the
                // refresh itself fails, its retryable flag picks retry or blocked.
                if (uploadResult.kind == "auth") {
                    try {
                        config = KhmdAccountClient(applicationContext).ensureRelayToken(config, force = true)
                        uploadResult = upload(config, operation)
                    } catch (error: KhmdAccountException) {
                        uploadResult = UploadOutcome(
                            if (error.retryable) "retry" else "blocked",
                            error.message ?: "同步登录已失效",
                        )
                    }
                }
                when (uploadResult.kind) {
                    "success" -> {
                        // The database records success first; then the envelope file and, for
                        // assets, the snapshot copy are deleted.
                        database.markSyncSucceeded(operation, operation.operationId, System.currentTimeMillis())
                        envelopeFile(operation.operationId).delete()
                        if (operation.objectKind == "asset") operation.snapshotFile?.let { deleteAssetSnapshot(it) }
                        runtime.edit()
                            .putLong("last_success_at", System.currentTimeMillis())
                            .remove("last_error")
                            .apply()
                    }
                    "conflict" -> {
                        // reconcileUploadConflict downloads the server's revision and applies or
                        // branches it locally. Auth and retry outcomes end the whole run; blocked
                        // lets the batch continue.
                        val reconciled = reconcileUploadConflict(config, operation)
                        when (reconciled.kind) {
                            "success" -> runtime.edit()
                                .putLong("last_success_at", System.currentTimeMillis())
                                .remove("last_error")
                                .apply()
                            "blocked" -> {
                                database.markSyncBlocked(operation.operationId, reconciled.message, System.currentTimeMillis())
                                runtime.edit().putString("last_error", reconciled.message).apply()
                            }
                            "auth" -> {
                                // On auth the next attempt time passed is the current time, with
                                // no backoff delay.
                                database.markSyncRetry(operation.operationId, System.currentTimeMillis(), reconciled.message, System.currentTimeMillis())
                                runtime.edit().putString("last_error", reconciled.message).apply()
                                return Result.retry()
                            }
                            else -> {
                                // The backoff grows with the operation's attempt count; see
                                // retryDelayMillis.
                                database.markSyncRetry(
                                    operation.operationId,
                                    System.currentTimeMillis() + retryDelayMillis(operation.attemptCount + 1),
                                    reconciled.message,
                                    System.currentTimeMillis(),
                                )
                                runtime.edit().putString("last_error", reconciled.message).apply()
                                return Result.retry()
                            }
                        }
                    }
                    "blocked" -> {
                        // A blocked operation is marked with its message and the batch moves on to
                        // the next one.
                        database.markSyncBlocked(operation.operationId, uploadResult.message, System.currentTimeMillis())
                        runtime.edit().putString("last_error", uploadResult.message).apply()
                    }
                    else -> {
                        // Network or server trouble: the operation is scheduled with backoff and
                        // the run ends here, skipping the pull.
                        val delay = retryDelayMillis(operation.attemptCount + 1)
                        database.markSyncRetry(operation.operationId, System.currentTimeMillis() + delay, uploadResult.message, System.currentTimeMillis())
                        runtime.edit().putString("last_error", uploadResult.message).apply()
                        return Result.retry()
                    }
                }
                // Reaching the batch limit may leave queued operations, so another run is
                // requested.
                if (attempt == MAX_BATCH - 1) retryNeeded = true
            }
            // The pull starts only when the upload batch ended without an auth or retry return.
            updatePhase("downloading", 0, 0)
            var pullResult = pull(config)
            if (pullResult.kind == "auth") {
                try {
                    config = KhmdAccountClient(applicationContext).ensureRelayToken(config, force = true)
                    pullResult = pull(config)
                } catch (error: KhmdAccountException) {
                    pullResult = PullOutcome(if (error.retryable) "retry" else "blocked", error.message ?: "同步登录已失效")
                }
            }
            return when (pullResult.kind) {
                "success" -> {
                    runtime.edit()
                        .putLong("last_success_at", System.currentTimeMillis())
                        .remove("last_error")
                        .apply()
                    // pull sets hasMore when its page limit ran out or when an applied change
                    // created a conflict branch. In both cases a continuation is queued and this
                    // run reports success; phase stays waiting because the finally block sees
                    // continuing set.
                    if (pullResult.hasMore) {
                        runtime.edit()
                            .putBoolean("continuing", true)
                            .putLong("continuing_since", System.currentTimeMillis())
                            .putString("phase", "waiting")
                            .putInt("phase_current", 0)
                            .putInt("phase_total", 0)
                            .apply()
                        KhmdSyncScheduler.enqueueContinuation(applicationContext)
                        Result.success()
                    } else {
                        runtime.edit()
                            .putBoolean("continuing", false)
                            .remove("continuing_since")
                            .putString("phase", "idle")
                            .putInt("phase_current", 0)
                            .putInt("phase_total", 0)
                            .apply()
                        // Storage stats are read only after a complete pull; a failure there is
                        // stored separately and never changes the result.
                        refreshStorageStats(config)
                        if (retryNeeded) Result.retry() else Result.success()
                    }
                }
                "retry" -> {
                    runtime.edit().putString("last_error", pullResult.message).apply()
                    Result.retry()
                }
                else -> {
                    // Blocked pulls finish as success, with the message kept in last_error.
                    runtime.edit().putString("last_error", pullResult.message).apply()
                    Result.success()
                }
            }
        } finally {
            // apply() updates the in-memory preferences at once, so getBoolean below sees a
            // continuing flag written earlier in this run. The phase keys are reset only when no
            // continuation was queued.
            val editor = runtime.edit()
                .putBoolean("running", false)
                .remove("running_since")
                .remove("heartbeat_at")
            if (!runtime.getBoolean("continuing", false)) {
                editor.putString("phase", "idle")
                    .putInt("phase_current", 0)
                    .putInt("phase_total", 0)
            }
            editor.apply()
            database.close()
            // ACTIVE is released last, after this run's state is written and the database is
            // closed.
            ACTIVE.set(false)
        }
    }

    /**
     * Serves on-demand downloads stored in preferences: one document id and a comma-separated list
     * of asset ids, valid for PRIORITY_TTL_MS (10 minutes) after the request time. Returns null
     * when nothing is pending or all went through, otherwise the failure to report. The document
     * comes first, and its failure skips the assets.
     */
    private fun servePriorityObject(config: KhmdSyncConfig): PullOutcome? {
        val objectId = runtime.getString(PRIORITY_OBJECT_KEY, null)
        // Entries that are not UUIDs are dropped; an empty stored value splits into one blank
        // entry, which is filtered out too.
        val storedAssetIds = runtime.getString(PRIORITY_ASSETS_KEY, "").orEmpty()
            .split(',')
            .filter(::isUuid)
        if (objectId == null && storedAssetIds.isEmpty()) return null
        // A missing request time reads as 0, so a request without a timestamp counts as expired
        // and is cleared.
        val expired = System.currentTimeMillis() - runtime.getLong(PRIORITY_REQUESTED_KEY, 0) > PRIORITY_TTL_MS
        fun clear() {
            runtime.edit()
                .remove(PRIORITY_OBJECT_KEY)
                .remove(PRIORITY_ASSETS_KEY)
                .remove(PRIORITY_REQUESTED_KEY)
                .apply()
        }
        if (expired) {
            clear()
            return null
        }
        if (objectId != null) {
            servePriorityDocument(config, objectId)?.let { return it }
        }
        return servePriorityAssets(config, storedAssetIds)
    }

    /**
     * Downloads one requested document ahead of the change feed when it is absent locally or only
     * present as deleted. The id is cleared once it is handled or found unusable. Download
     * failures other than blocked keep it stored for a later try.
     */
    private fun servePriorityDocument(
        config: KhmdSyncConfig,
        rawObjectId: String,
    ): PullOutcome? {
        fun clearObject() {
            runtime.edit().remove(PRIORITY_OBJECT_KEY).apply()
        }
        if (!isUuid(rawObjectId)) {
            clearObject()
            return null
        }
        val indexed = database.findByObjectId(rawObjectId)
        if (indexed != null && indexed.deletedAt == null) {
            clearObject()
            return null
        }
        // Capped at two downloads per run, because this is reached from doWork and again before
        // every change processed in pull.
        if (priorityAttempts >= 2) return null
        updatePhase("downloading", 0, 0)
        // The RemoteChange has sequence 0 and an empty revision id, so neither the partial file
        // name nor the first If-Range value carries a revision; the server's X-Revision-Id decides
        // which revision is applied.
        priorityAttempts++
        val downloadResult = downloadObject(
            config,
            RemoteChange(0, rawObjectId, "", "put"),
        )
        // A blocked download drops the request; auth and retry outcomes keep it and return to the
        // caller.
        downloadResult.first?.let { return it.also { result -> if (result.kind == "blocked") clearObject() } }
        val remote = downloadResult.second
            ?: return PullOutcome("retry", "电脑当前文稿响应为空")
        try {
            // Only document or unknown results are applied. An asset arriving under this id is not
            // applied, but its plaintext file is still deleted.
            if (remote.kind == "document" ||
                remote.kind == "unknown"
            ) {
                applyRemoteObject(remote)
            }
        } catch (error: Throwable) {
            // A failure while applying keeps the id stored and reports retry.
            return PullOutcome("retry", "应用电脑当前文稿失败：${error.message ?: "稍后自动重试"}")
        } finally {
            remote.assetPayload?.plaintextFile?.delete()
        }
        clearObject()
        return null
    }

    /**
     * Downloads requested images one by one. An id leaves the stored list once the image exists
     * locally, has been applied, or fails with blocked or a non-IO error, and the remaining list
     * is saved after every attempt. Only an auth failure stops the loop early and is returned.
     */
    private fun servePriorityAssets(
        config: KhmdSyncConfig,
        requestedAssetIds: List<String>,
    ): PullOutcome? {
        if (requestedAssetIds.isEmpty()) return null
        val pendingAssetIds = requestedAssetIds.toMutableList()
        fun save() {
            runtime.edit()
                .also { editor ->
                    if (pendingAssetIds.isEmpty()) {
                        editor.remove(PRIORITY_ASSETS_KEY)
                    } else {
                        editor.putString(PRIORITY_ASSETS_KEY, pendingAssetIds.joinToString(","))
                    }
                }
                .apply()
        }
        requestedAssetIds.forEachIndexed { index, assetId ->
            val localAsset = database.findAssetByObjectId(assetId)
            if (localAsset != null && localAsset.deletedAt == null) {
                pendingAssetIds.remove(assetId)
                return@forEachIndexed
            }
            // Ids already tried in this run are skipped but stay pending, so later calls in the
            // same run do not download them again.
            if (!attemptedPriorityAssets.add(assetId)) return@forEachIndexed
            updatePhase(
                "downloading",
                index + 1,
                requestedAssetIds.size,
            )
            val downloadResult = downloadObject(
                config,
                RemoteChange(0, assetId, "", "put"),
            )
            // Auth saves progress and returns so the caller can refresh the token; blocked drops
            // the id, retry keeps it.
            downloadResult.first?.let { failure ->
                if (failure.kind == "auth") {
                    save()
                    return failure
                }
                if (failure.kind == "blocked") pendingAssetIds.remove(assetId)
                return@forEachIndexed
            }
            val remote = downloadResult.second ?: return@forEachIndexed
            try {
                applyRemoteObject(remote)
                pendingAssetIds.remove(assetId)
            } catch (_: IOException) {
                // Keep the asset id pending for a later run.
            } catch (error: Throwable) {
                // Other errors, such as failed checks in applyRemoteAsset, drop the id and leave a
                // note in last_error, while the IOException case above keeps it.
                pendingAssetIds.remove(assetId)
                runtime.edit()
                    .putString(
                        "last_error",
                        "已跳过一张无法应用的文中图片：${error.message ?: "校验未通过"}",
                    )
                    .apply()
            } finally {
                remote.assetPayload?.plaintextFile?.delete()
            }
            save()
        }
        // The final save also covers ids removed because they already existed locally.
        save()
        return null
    }

    /**
     * Negative counts are stored as 0, and each call also refreshes heartbeat_at.
     */
    private fun updatePhase(phase: String, current: Int = 0, total: Int = 0) {
        runtime.edit()
            .putString("phase", phase)
            .putInt("phase_current", current.coerceAtLeast(0))
            .putInt("phase_total", total.coerceAtLeast(0))
            .putLong("heartbeat_at", System.currentTimeMillis())
            .apply()
    }

    /**
     * runCatching catches any error from the stats request. Success clears cloud_stats_error.
     * Failure sets it and leaves the last stored numbers in place.
     */
    private fun refreshStorageStats(config: KhmdSyncConfig) {
        runCatching {
            val stats = KhmdAccountClient(applicationContext).cloudStorageStats(config)
            runtime.edit()
                .putLong("cloud_used_bytes", stats.usedBytes)
                .putLong("cloud_quota_bytes", stats.quotaBytes)
                .putInt("cloud_object_count", stats.objectCount)
                .putInt("cloud_tombstone_count", stats.tombstoneCount)
                .putInt("cloud_pending_upload_count", stats.pendingUploadCount)
                .putLong("cloud_pending_upload_bytes", stats.pendingUploadBytes)
                .putInt("cloud_cleanup_count", stats.cleanupCount)
                .putLong("cloud_cleanup_bytes", stats.cleanupBytes)
                .putLong("cloud_stats_updated_at", stats.updatedAt)
                .remove("cloud_stats_error")
                .apply()
        }.onFailure { error ->
            runtime.edit()
                .putString(
                    "cloud_stats_error",
                    error.message ?: "暂时无法读取容量",
                )
                .apply()
        }
    }

    /**
     * Runs only when the database's active vault differs from the configured one. It deletes every
     * cached envelope, since envelopes are bound to a vault key and vault id. It then re-queues
     * every image, each live document as a put with a fresh snapshot under revisions/, and each
     * trashed document as a delete. completeSyncVaultSwitch is reached only if all of this
     * succeeds; a throw skips it and doWork ends with retry.
     */
    private fun prepareActiveVault(config: KhmdSyncConfig) {
        if (database.activeSyncVault() == config.vaultId) return
        database.beginSyncVaultSwitch()
        // Only files named like <uuid>.bin are deleted, the same shape that envelopeFile creates.
        applicationContext.filesDir.resolve("sync-envelopes")
            .listFiles { file -> file.isFile && file.name.matches(Regex("^[0-9a-fA-F-]{36}\\.bin$")) }
            .orEmpty()
            .forEach(File::delete)
        val revisionsDirectory = applicationContext.filesDir.resolve("revisions")
        revisionsDirectory.mkdirs()
        val now = System.currentTimeMillis()
        reconcileAssets(forceAll = true, now = now)
        // Documents whose file is missing from documents/ are skipped; every recorded change
        // shares the same timestamp, now.
        database.list(trashed = false).forEach { document ->
            val content = documentsDir().resolve(document.fileName).takeIf(File::isFile)
                ?.readText(Charsets.UTF_8)
                ?: return@forEach
            val revisionId = UUID.randomUUID().toString()
            val snapshotFile = "rev-$revisionId.md"
            // The snapshot is written before recordLocalChange, so it already exists when an
            // operation naming it is recorded.
            writeAtomically(revisionsDirectory.resolve(snapshotFile), content)
            val staleSnapshots = database.recordLocalChange(
                fileName = document.fileName,
                operation = "put",
                contentHash = sha256(content.toByteArray()),
                snapshotId = revisionId,
                snapshotFile = snapshotFile,
                createdAt = now,
            ).staleSnapshotFiles
            // Stale snapshot names from the database are deleted only when they match
            // rev-<uuid>.md; any other name is left alone.
            staleSnapshots
                .filter { it.matches(Regex("^rev-[0-9a-fA-F-]{36}\\.md$")) }
                .forEach { revisionsDirectory.resolve(it).delete() }
        }
        database.list(trashed = true).forEach { document ->
            val staleSnapshots = database.recordLocalChange(
                fileName = document.fileName,
                operation = "delete",
                contentHash = null,
                snapshotId = UUID.randomUUID().toString(),
                snapshotFile = null,
                createdAt = now,
            ).staleSnapshotFiles
            staleSnapshots
                .filter { it.matches(Regex("^rev-[0-9a-fA-F-]{36}\\.md$")) }
                .forEach { revisionsDirectory.resolve(it).delete() }
        }
        database.completeSyncVaultSwitch(config.vaultId, System.currentTimeMillis())
    }

    /**
     * Brings the database's image records in line with the files in images/. New or changed files
     * get a snapshot copy and a recorded put. Tracked managed images whose file is gone get a
     * recorded delete. With forceAll every file is re-queued unless it already has a pending
     * operation. Files are visited in name order, and a 0-byte file, one over 26,214,400 bytes (25
     * MiB), or one with an unsupported extension throws and stops the scan.
     */
    private fun reconcileAssets(
        forceAll: Boolean = false,
        now: Long = System.currentTimeMillis(),
    ) {
        val imagesDirectory = imagesDir().canonicalFile
        val localPaths = linkedSetOf<String>()
        imagesDirectory.listFiles { file -> file.isFile && safeAssetPath("images/${file.name}") }
            .orEmpty()
            .sortedBy(File::getName)
            .forEach { file ->
                require(file.length() in 1..26_214_400L) {
                    "图片 ${file.name} 超过同步大小限制"
                }
                val path = "images/${file.name}"
                localPaths.add(path)
                val contentHash = sha256File(file)
                val indexed = database.findAsset(path)
                // Unchanged files are skipped when they are already on the server (remote revision
                // set) or already waiting in the queue.
                if (!forceAll &&
                    indexed != null &&
                    indexed.deletedAt == null &&
                    indexed.contentHash == contentHash &&
                    (indexed.remoteRevisionId != null ||
                        database.hasPendingSync(indexed.objectId))
                ) {
                    return@forEach
                }
                // A pending operation is left alone even under forceAll, so this method never adds
                // a second operation while one waits.
                if (indexed != null && database.hasPendingSync(indexed.objectId)) return@forEach
                // The snapshot is a copy with a random name, so later edits to the image do not
                // change what the queued upload sends; loadOrCreateEnvelopeFile checks its hash
                // against contentHash.
                val snapshotFile = "asset-${UUID.randomUUID()}.bin"
                val snapshot = assetRevisionsDir().resolve(snapshotFile)
                copyAtomically(file, snapshot)
                try {
                    database.recordAssetPut(
                        path = path,
                        mimeType = assetMimeType(path),
                        byteSize = file.length(),
                        contentHash = contentHash,
                        snapshotFile = snapshotFile,
                        now = now,
                    ).forEach(::deleteAssetSnapshot)
                } catch (error: Throwable) {
                    // If recording fails, for example on an unsupported extension, the new
                    // snapshot is removed before the error propagates.
                    snapshot.delete()
                    throw error
                }
            }
        // Second pass: tracked images under the managed path that are live, missing from this scan
        // and not pending get a delete recorded. Images outside the managed path, which assetFile
        // keeps in migrated-assets/, are never deleted here.
        database.listSyncAssets().forEach { asset ->
            if (!KhmdSyncPathPolicy.isManagedAssetPath(asset.path) ||
                asset.deletedAt != null ||
                asset.path in localPaths ||
                database.hasPendingSync(asset.objectId)
            ) {
                return@forEach
            }
            database.recordAssetDelete(asset.path, now).forEach(::deleteAssetSnapshot)
        }
    }

    private fun imagesDir(): File = applicationContext.filesDir.resolve("images").apply { mkdirs() }
    private fun assetRevisionsDir(): File =
        applicationContext.filesDir.resolve("asset-revisions").apply { mkdirs() }

    /**
     * Only names of the form asset-<uuid>.bin are deleted; any other name returned by the database
     * is ignored.
     */
    private fun deleteAssetSnapshot(name: String) {
        if (name.matches(Regex("^asset-[0-9a-fA-F-]{36}\\.bin$"))) {
            assetRevisionsDir().resolve(name).delete()
        }
    }

    private fun safeAssetPath(path: String): Boolean = KhmdSyncPathPolicy.isSafeAssetPath(path)

    /**
     * The MIME type comes from the extension, ignoring case, so images/a.JPG gives image/jpeg. Any
     * other extension throws IllegalArgumentException.
     */
    private fun assetMimeType(path: String): String =
        when (path.substringAfterLast('.').lowercase()) {
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "webp" -> "image/webp"
            "gif" -> "image/gif"
            else -> throw IllegalArgumentException("不支持的同步图片类型")
        }

    /**
     * Streams the file through SHA-256 in 256 KiB reads, so large images are never held whole in
     * memory. The 64 lowercase hex characters match the format of sha256, so hashes from either
     * method can be compared.
     */
    private fun sha256File(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(256 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { byte -> "%02x".format(byte) }
    }

    /**
     * AtomicFile keeps the old target until finishWrite. The copy is synced to disk first, and on
     * any failure failWrite discards the partial copy before the error is rethrown.
     */
    private fun copyAtomically(source: File, target: File) {
        val atomicFile = AtomicFile(target)
        val output = atomicFile.startWrite()
        try {
            source.inputStream().buffered().use { input ->
                input.copyTo(output, 256 * 1024)
            }
            output.flush()
            output.fd.sync()
            atomicFile.finishWrite(output)
        } catch (error: Throwable) {
            atomicFile.failWrite(output)
            throw error
        }
    }

    /**
     * Sends one queued operation. Asset puts go through the chunked client. Everything else is a
     * single PUT of a cached envelope or a DELETE without a body. The status maps to success,
     * auth, conflict, retry or blocked. IOException becomes retry, and any other throwable,
     * including a failed size check, becomes blocked.
     */
    private fun upload(config: KhmdSyncConfig, operation: SyncOperation): UploadOutcome {
        if (operation.type == "put" && operation.objectKind == "asset") {
            return uploadChunkedAsset(config, operation)
        }
        var connection: HttpsURLConnection? = null
        return try {
            val url = URL("${config.relayUrl}/api/v2/vaults/${config.vaultId}/objects/${operation.objectId}")
            connection = (url.openConnection() as HttpsURLConnection).apply {
                requestMethod = if (operation.type == "delete") "DELETE" else "PUT"
                connectTimeout = CONNECT_TIMEOUT
                readTimeout = READ_TIMEOUT
                useCaches = false
                setRequestProperty("Authorization", "Bearer ${config.relayToken}")
                // If-Match carries the revision this change was based on, or * when there is none;
                // 409 answers are handled in doWork by reconcileUploadConflict.
                setRequestProperty("If-Match", operation.baseRevisionId ?: "*")
                // Both headers use the operation id, so every resend of an operation carries the
                // same key and revision id.
                setRequestProperty("Idempotency-Key", operation.operationId)
                setRequestProperty("X-Revision-Id", operation.operationId)
            }
            if (operation.type == "put") {
                // The envelope is built once per operation and reused on later attempts; it must
                // be between 1 byte and 16 MiB.
                val envelope = loadOrCreateEnvelopeFile(config, operation)
                require(envelope.length() in 1..MAX_DIRECT_ENVELOPE) {
                    "同步文档超过直传大小限制"
                }
                connection.apply {
                    doOutput = true
                    // Fixed-length streaming sends the file without HttpURLConnection buffering
                    // the whole body in memory.
                    setFixedLengthStreamingMode(envelope.length())
                    setRequestProperty("Content-Type", "application/octet-stream")
                }.outputStream.use { output ->
                    envelope.inputStream().buffered().use { input -> input.copyTo(output, 256 * 1024) }
                }
            }
            val statusCode = connection.responseCode
            // The body is read for every status, because serverMessage needs it for blocked and
            // unexpected answers.
            val body = connection.readResponse()
            when (statusCode) {
                in 200..299 -> UploadOutcome("success")
                401 -> UploadOutcome("auth", "同步凭证需要刷新")
                409 -> UploadOutcome("conflict", "云端存在新版本，正在安全合并")
                429 -> UploadOutcome("retry", "同步请求过于频繁，稍后自动重试")
                in 500..599 -> UploadOutcome("retry", "同步服务暂时不可用（$statusCode）")
                // These statuses mark the operation blocked; any status not listed is treated as
                // retry.
                428, 413, 415, 403, 400, 404 -> UploadOutcome("blocked", serverMessage(statusCode, body))
                else -> UploadOutcome("retry", serverMessage(statusCode, body))
            }
        } catch (error: IOException) {
            UploadOutcome("retry", "网络连接失败：${error.message ?: "稍后自动重试"}")
        } catch (error: Throwable) {
            UploadOutcome("blocked", "同步准备失败：${error.message ?: "未知错误"}")
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Encrypts the image snapshot into an envelope of up to 26 MiB and hands it, with its SHA-256,
     * to KhmdChunkUploadClient, whose kind and message become the outcome. IOException maps to
     * retry. Other throwables, including a changed or missing snapshot, map to blocked.
     */
    private fun uploadChunkedAsset(
        config: KhmdSyncConfig,
        operation: SyncOperation,
    ): UploadOutcome = try {
        val envelope = loadOrCreateEnvelopeFile(config, operation)
        require(envelope.length() in 1..MAX_ASSET_ENVELOPE) {
            "同步图片密文超过大小限制"
        }
        val outcome = KhmdChunkUploadClient(CONNECT_TIMEOUT, READ_TIMEOUT).upload(
            relayUrl = config.relayUrl,
            vaultId = config.vaultId,
            relayToken = config.relayToken,
            objectId = operation.objectId,
            revisionId = operation.operationId,
            baseRevisionId = operation.baseRevisionId,
            envelope = envelope,
            payloadHash = sha256File(envelope),
        )
        UploadOutcome(outcome.kind, outcome.message)
    } catch (error: IOException) {
        UploadOutcome("retry", "图片分块上传失败：${error.message ?: "稍后自动重试"}")
    } catch (error: Throwable) {
        UploadOutcome("blocked", "图片同步准备失败：${error.message ?: "未知错误"}")
    }

    /**
     * Handles a 409 by downloading the server's current object and passing it to
     * applyRemoteObject, which overwrites the local copy or branches a conflict while local work
     * is pending. Returns blocked if pending operations remain afterwards and success otherwise.
     * Download failures come back with their own kind.
     */
    private fun reconcileUploadConflict(
        config: KhmdSyncConfig,
        operation: SyncOperation,
    ): UploadOutcome {
        // Using the operation id as revision id only names the partial file and the first If-Range
        // value; the revision applied comes from the response header.
        val downloadResult = downloadObject(
            config,
            RemoteChange(0, operation.objectId, operation.operationId, operation.type),
        )
        downloadResult.first?.let { return UploadOutcome(it.kind, it.message) }
        val remote = downloadResult.second ?: return UploadOutcome("retry", "云端版本响应为空")
        // Captured before any clearing, so the envelope files of every operation pending now can
        // be deleted below.
        val operationIds = database.pendingSyncOperationIds(operation.objectId)
        return try {
            // A document put whose hash equals the server's counts as already uploaded. Its
            // pending work is cleared so applyRemoteObject overwrites instead of branching.
            if (
                operation.objectKind == "document" &&
                remote.kind == "document" &&
                remote.operation == "put" &&
                operation.contentHash != null &&
                operation.contentHash == remote.contentHash
            ) {
                database.clearPendingSync(operation.objectId)
                operationIds.forEach { envelopeFile(it).delete() }
            }
            applyRemoteObject(remote)
            // The captured envelopes are deleted in every case; if an operation stays pending,
            // loadOrCreateEnvelopeFile builds a new envelope from its snapshot on the next upload.
            operationIds.forEach { envelopeFile(it).delete() }
            if (operation.objectKind == "document") {
                val revisionsDirectory = applicationContext.filesDir.resolve("revisions")
                // History pruning returns snapshot names, and only rev-<uuid>.md names are
                // deleted.
                database.pruneDocumentHistory(operation.objectId)
                    .filter { it.matches(Regex("^rev-[0-9a-fA-F-]{36}\\.md$")) }
                    .forEach { revisionsDirectory.resolve(it).delete() }
            }
            if (database.hasPendingSync(operation.objectId)) {
                UploadOutcome(
                    "blocked",
                    "本地与云端内容不同，已保留安全副本，请在冲突列表中选择",
                )
            } else {
                UploadOutcome("success")
            }
        } catch (error: Throwable) {
            UploadOutcome("blocked", "合并云端新版本失败：${error.message ?: "请在冲突列表中处理"}")
        }
    }

    /**
     * Reads up to MAX_PULL_PAGES (10) pages of PULL_PAGE (10) changes, committing the cursor after
     * every change so an interrupted run resumes at the next unprocessed one. It stops at the
     * first failure from fetchChanges or downloadObject, or at an auth failure from a priority
     * download. A success with hasMore true means the page limit was reached, or some change made
     * applyRemoteObject return true, which it does when it created a conflict branch.
     */
    private fun pull(config: KhmdSyncConfig): PullOutcome {
        var cursor = database.syncCursor(config.vaultId)
        var applied = false
        repeat(MAX_PULL_PAGES) {
            updatePhase("downloading", it + 1, 0)
            val listed = fetchChanges(config, cursor)
            listed.first?.let { return it }
            val changes = listed.second ?: return PullOutcome("retry", "同步变化列表为空")
            val (pageChanges, nextCursor, hasMore) = changes
            // Maps each object to its last position in the page, so earlier entries for the same
            // object are skipped and only the newest revision is downloaded. Example: A@41, B@42,
            // A@43 give A→2 and B→1, so index 0 only advances the cursor to 41.
            val latestIndexByObject = pageChanges
                .withIndex()
                .associate { (index, change) -> change.objectId to index }
            pageChanges.forEachIndexed { index, change ->
                servePriorityObject(config)?.takeIf { it.kind == "auth" }?.let { return it }
                updatePhase(
                    "downloading",
                    index + 1,
                    pageChanges.size,
                )
                if (latestIndexByObject[change.objectId] != index) {
                    cursor = change.sequence
                    database.commitSyncCursor(config.vaultId, cursor, System.currentTimeMillis())
                    return@forEachIndexed
                }
                val indexed = database.findByObjectId(change.objectId)
                val existsLocally =
                    indexed != null || database.findAssetByObjectId(change.objectId) != null
                // No download is needed when the local document is already at this revision, or
                // for a delete of an object unknown locally as either a document or an image.
                if (indexed?.remoteRevisionId == change.revisionId ||
                    (change.operation == "delete" && !existsLocally)
                ) {
                    cursor = change.sequence
                    database.commitSyncCursor(config.vaultId, cursor, System.currentTimeMillis())
                    return@forEachIndexed
                }
                val downloadResult = downloadObject(config, change)
                downloadResult.first?.let { return it }
                val remote = downloadResult.second ?: return PullOutcome("retry", "同步对象响应为空")
                try {
                    // Once any change returns true, applied stays true for the rest of the pull.
                    applied = applyRemoteObject(remote) || applied
                    remote.assetPayload?.plaintextFile?.delete()
                } catch (error: IOException) {
                    // An IOException returns before the cursor passes this change, so it is
                    // fetched again on the next run.
                    remote.assetPayload?.plaintextFile?.delete()
                    return PullOutcome("retry", "应用云端修改失败：${error.message ?: "稍后自动重试"}")
                } catch (error: Throwable) {
                    remote.assetPayload?.plaintextFile?.delete()
                    // Other failures, such as a failed check in applyRemoteAsset, skip the change:
                    // the cursor still moves past it and skipped_remote_count rises by one.
                    runtime.edit()
                        .putString(
                            "last_error",
                            "已跳过一项无法应用的云端修改：${error.message ?: "校验未通过"}",
                        )
                        .putInt(
                            "skipped_remote_count",
                            runtime.getInt("skipped_remote_count", 0) + 1,
                        )
                        .apply()
                }
                cursor = change.sequence
                database.commitSyncCursor(config.vaultId, cursor, System.currentTimeMillis())
            }
            // fetchChanges has checked that nextCursor equals the last change's sequence, or for
            // an empty page is at least the old cursor.
            cursor = nextCursor
            database.commitSyncCursor(config.vaultId, cursor, System.currentTimeMillis())
            if (!hasMore) return PullOutcome("success", hasMore = applied)
        }
        // All pages used: report more work so doWork queues a continuation.
        return PullOutcome("success", hasMore = true)
    }

    /**
     * Fetches one page of the change feed after cursor and returns either a failure outcome or the
     * parsed changes with next cursor and hasMore, never both. 401 needs a new token; 429 and 5xx
     * give retry; other statuses except 200, and any malformed or invalid page, give blocked.
     */
    private fun fetchChanges(
        config: KhmdSyncConfig,
        cursor: Long,
    ): Pair<PullOutcome?, Triple<List<RemoteChange>, Long, Boolean>?> {
        var connection: HttpsURLConnection? = null
        return try {
            val url = URL(
                "${config.relayUrl}/api/v2/vaults/${config.vaultId}/changes" +
                    "?cursor=$cursor&limit=$PULL_PAGE",
            )
            connection = (url.openConnection() as HttpsURLConnection).apply {
                configureGet(config)
            }
            val statusCode = connection.responseCode
            val body = connection.readResponse()
            when (statusCode) {
                401 -> Pair(PullOutcome("auth", "同步凭证需要刷新"), null)
                429, in 500..599 -> Pair(PullOutcome("retry", serverMessage(statusCode, body)), null)
                200 -> {
                    val json = JSONObject(body)
                    val array = json.getJSONArray("changes")
                    val changes = buildList {
                        // Sequences must rise strictly from above the request cursor, ids must be
                        // UUIDs and the operation put or delete; one bad entry rejects the whole
                        // page.
                        var previousSequence = cursor
                        for (index in 0 until array.length()) {
                            val item = array.getJSONObject(index)
                            val sequence = item.getLong("sequence")
                            val objectId = item.getString("objectId")
                            val revisionId = item.getString("revisionId")
                            val operation = item.getString("operation")
                            require(
                                sequence > previousSequence &&
                                    isUuid(objectId) &&
                                    isUuid(revisionId) &&
                                    operation in setOf("put", "delete"),
                            ) {
                                "同步变化列表校验失败"
                            }
                            add(RemoteChange(sequence, objectId, revisionId, operation))
                            previousSequence = sequence
                        }
                    }
                    val next = json.getLong("nextCursor")
                    // Example: cursor 40 with changes 41 and 43 requires nextCursor 43; an empty
                    // page accepts any nextCursor of 40 or more.
                    require(next >= cursor && (changes.isEmpty() || next == changes.last().sequence)) {
                        "同步游标校验失败"
                    }
                    Pair(null, Triple(changes, next, json.optBoolean("hasMore", false)))
                }
                else -> Pair(PullOutcome("blocked", serverMessage(statusCode, body)), null)
            }
        } catch (error: IOException) {
            Pair(PullOutcome("retry", "读取云端变化失败：${error.message ?: "稍后自动重试"}"), null)
        } catch (error: Throwable) {
            Pair(PullOutcome("blocked", "云端变化数据无效：${error.message ?: "无法解析"}"), null)
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Downloads and decrypts one object, resuming a partial envelope kept in the cache directory
     * across attempts and runs. Up to OBJECT_DOWNLOAD_ATTEMPTS (3) attempts are made, sleeping 750
     * ms and then 1,500 ms between them, but only IOException and a 416 answer lead to another
     * attempt. The result is a failure outcome or a RemoteObject: a 410 tombstone, an image
     * payload whose plaintext file the caller must delete, or a checked document.
     */
    private fun downloadObject(
        config: KhmdSyncConfig,
        change: RemoteChange,
    ): Pair<PullOutcome?, RemoteObject?> {
        val downloadDirectory = applicationContext.cacheDir
            .resolve("khmd-sync-downloads")
            .apply { mkdirs() }
        // The partial file name holds the requested revision id, so a resume only uses a file
        // started for the same request.
        val partialFile = downloadDirectory.resolve(
            "${change.objectId}-${change.revisionId}.envelope.part",
        )
        // Revision the partial file is resumed against; follows the server once a download has started.
        var resumeRevisionId = change.revisionId
        var lastMessage = "网络连接超时"
        repeat(OBJECT_DOWNLOAD_ATTEMPTS) { attempt ->
            var connection: HttpsURLConnection? = null
            try {
                val url = URL("${config.relayUrl}/api/v2/vaults/${config.vaultId}/objects/${change.objectId}")
                connection = (url.openConnection() as HttpsURLConnection).apply {
                    configureGet(config, readTimeout = OBJECT_READ_TIMEOUT)
                }
                // Resume only from a partial file between 1 byte and just under
                // MAX_ASSET_ENVELOPE; otherwise the download starts from byte 0.
                val existingBytes = partialFile.length()
                    .takeIf { it in 1 until MAX_ASSET_ENVELOPE.toLong() }
                    ?: 0L
                if (existingBytes > 0) {
                    connection.setRequestProperty("Range", "bytes=$existingBytes-")
                    // With If-Range the server sends just the remaining range if the object is
                    // still at this revision, and the whole object otherwise.
                    connection.setRequestProperty("If-Range", "\"$resumeRevisionId\"")
                }
                val statusCode = connection.responseCode
                if (statusCode == 401) return Pair(
                    PullOutcome("auth", "同步凭证需要刷新"),
                    null,
                )
                // 410 is a tombstone; its kind comes from which local table knows the object, and
                // applyRemoteObject ignores unknown deletes.
                if (statusCode == 410) {
                    partialFile.delete()
                    val tombstone = JSONObject(connection.readResponse())
                    val revisionId = tombstone.getString("revisionId")
                    require(isUuid(revisionId))
                    val tombstoneKind = when {
                        database.findAssetByObjectId(change.objectId) != null -> "asset"
                        database.findByObjectId(change.objectId) != null -> "document"
                        else -> "unknown"
                    }
                    return Pair(
                        null,
                        RemoteObject(
                            change.objectId,
                            revisionId,
                            "delete",
                            kind = tombstoneKind,
                        ),
                    )
                }
                // Rate limits and server errors return at once instead of using the remaining
                // attempts.
                if (statusCode == 429 || statusCode in 500..599) {
                    return Pair(
                        PullOutcome("retry", serverMessage(statusCode, connection.readResponse())),
                        null,
                    )
                }
                // 416 means the stored offset no longer fits; the partial file is dropped and the
                // next attempt starts from zero.
                if (statusCode == 416) {
                    partialFile.delete()
                    lastMessage = "云端续传位置已变化"
                    return@repeat
                }
                if (statusCode != 200 && statusCode != 206) {
                    return Pair(
                        PullOutcome("blocked", serverMessage(statusCode, connection.readResponse())),
                        null,
                    )
                }
                val revisionId = connection.getHeaderField("X-Revision-Id").orEmpty()
                require(isUuid(revisionId)) { "云端修订标识无效" }
                // Append only when a range request got 206 for the same revision; any other
                // success rewrites the partial file from the start.
                val append = statusCode == 206 &&
                    existingBytes > 0 &&
                    revisionId == resumeRevisionId
                // Expected size comes from Content-Range when appending, else from a positive
                // Content-Length; with neither, no size check is made. Example: 1,000 bytes kept
                // and bytes 1000-4999/5000 require the file to end at 5,000 bytes.
                val expectedTotal = if (append) {
                    parseContentRangeTotal(
                        connection.getHeaderField("Content-Range"),
                        existingBytes,
                    )
                } else {
                    connection.contentLengthLong.takeIf { it > 0 }
                }
                if (!append) partialFile.delete()
                // Later attempts resume against the revision the server just sent.
                resumeRevisionId = revisionId
                connection.downloadToFile(
                    target = partialFile,
                    limit = MAX_ASSET_ENVELOPE.toLong(),
                    append = append,
                )
                // A short file throws IOException, which keeps the partial file for the next
                // attempt's Range request.
                if (expectedTotal != null && partialFile.length() != expectedTotal) {
                    throw IOException("同步对象下载不完整")
                }
                val plaintextFile = downloadDirectory.resolve(
                    "${change.objectId}-$revisionId.plain",
                )
                try {
                    // Decryption is bound to the vault, object and revision ids. The plaintext may
                    // reach 26,215,424 bytes, 1,024 bytes above the 26,214,400-byte image limit in
                    // reconcileAssets.
                    KhmdSyncCrypto.decryptToFile(
                        vaultKey = config.vaultKey,
                        vaultId = config.vaultId,
                        objectId = change.objectId,
                        revisionId = revisionId,
                        operation = "put",
                        envelope = partialFile,
                        target = plaintextFile,
                        maxPlaintextBytes = 26_215_424L,
                    )
                } catch (error: Throwable) {
                    // An envelope that fails to decrypt is deleted so it is not resumed later.
                    partialFile.delete()
                    throw error
                }
                partialFile.delete()
                // Image plaintext is inspected and left on disk; the caller applies it and then
                // deletes plaintextFile.
                if (KhmdSyncAssetEnvelope.isAssetPlaintext(plaintextFile)) {
                    val assetPayload = try {
                        KhmdSyncAssetEnvelope.inspectPlaintext(plaintextFile)
                    } catch (error: Throwable) {
                        plaintextFile.delete()
                        throw error
                    }
                    return Pair(
                        null,
                        RemoteObject(
                            objectId = change.objectId,
                            revisionId = revisionId,
                            operation = "put",
                            contentHash = assetPayload.contentHash,
                            kind = "asset",
                            assetPayload = assetPayload,
                        ),
                    )
                }
                // Document plaintext is capped at 16 MiB before it is read into memory, and
                // deleted whether or not the JSON parses.
                require(plaintextFile.length() <= MAX_DIRECT_ENVELOPE) { "云端文档超过大小限制" }
                val payloadJson = try {
                    JSONObject(plaintextFile.readText(Charsets.UTF_8))
                } finally {
                    plaintextFile.delete()
                }
                // The payload must be schema 2, name this object and have kind document, the same
                // fields loadOrCreateEnvelopeFile writes.
                require(
                    payloadJson.getInt("schema") == 2 &&
                        payloadJson.getString("objectId") == change.objectId &&
                        payloadJson.getString("kind") == "document",
                ) { "云端文档身份校验失败" }
                val payloadPath = payloadJson.getString("path")
                require(
                    KhmdSyncPathPolicy.isSafeDocumentPath(payloadPath) &&
                        payloadJson.getString("payloadEncoding") == "utf8",
                ) { "云端文档路径校验失败" }
                val content = payloadJson.getString("payload")
                val contentBytes = content.toByteArray()
                require(contentBytes.size <= MAX_DOCUMENT) { "云端文档超过 5 MB 限制" }
                val actualHash = sha256(contentBytes)
                // A null or missing contentHash skips the hash check; a present one must equal the
                // SHA-256 of the payload's UTF-8 bytes.
                val declaredHash = if (payloadJson.isNull("contentHash")) {
                    ""
                } else {
                    payloadJson.optString("contentHash", "")
                }
                require(declaredHash.isBlank() || declaredHash == actualHash) {
                    "云端文档哈希校验失败"
                }
                // The remote title is kept only if it is non-blank, at most 120 characters and
                // free of characters below 0x20 and DEL; otherwise it is null and
                // applyRemoteObject falls back to titleOf.
                val remoteTitle = if (payloadJson.isNull("displayTitle")) {
                    null
                } else {
                    payloadJson.optString("displayTitle", "")
                        .takeIf {
                            it.isNotBlank() &&
                                it.length <= 120 &&
                                it.all { character -> character.code >= 0x20 && character != '\u007F' }
                        }
                }
                return Pair(
                    null,
                    RemoteObject(
                        change.objectId,
                        revisionId,
                        "put",
                        content,
                        actualHash,
                        remoteTitle,
                        payloadPath,
                    ),
                )
            } catch (error: IOException) {
                // Network errors fall through to the next attempt and keep the partial file.
                lastMessage = error.message ?: "网络连接超时"
            } catch (error: Throwable) {
                // Any other failure, including the checks above, discards the partial file and
                // reports blocked.
                partialFile.delete()
                return Pair(
                    PullOutcome("blocked", "云端同步对象验证失败：${error.message ?: "无法解密"}"),
                    null,
                )
            } finally {
                connection?.disconnect()
            }
            if (attempt < OBJECT_DOWNLOAD_ATTEMPTS - 1) {
                Thread.sleep((attempt + 1) * 750L)
            }
        }
        return Pair(
            PullOutcome(
                "retry",
                "下载云端同步对象暂时中断：$lastMessage；已保留进度并会自动续传",
            ),
            null,
        )
    }

    /**
     * Applies one downloaded object to local state and returns true only when a conflict branch
     * was created. Images go to applyRemoteAsset; documents live in documents/doc-<objectId>.md.
     * While local work for the object is pending, it is either dropped because the local content
     * already matches, or the remote revision goes to KhmdConflictBrancher instead of overwriting
     * the file.
     */
    private fun applyRemoteObject(remote: RemoteObject): Boolean {
        if (remote.kind == "asset") {
            applyRemoteAsset(remote)
            return false
        }
        if (remote.kind == "unknown" && remote.operation == "delete") return false
        val fileName = "doc-${remote.objectId}.md"
        val indexed = database.findByObjectId(remote.objectId)
        if (indexed?.remoteRevisionId == remote.revisionId) return false
        val localDraft = File(applicationContext.filesDir, "drafts").resolve(fileName)
        // A file in drafts/ counts as pending local work even with no queued operation.
        var hasPendingLocal = database.hasPendingSync(remote.objectId) || localDraft.exists()
        val now = System.currentTimeMillis()
        if (hasPendingLocal && isIdenticalToLocal(remote, indexed, localDraft)) {
            val completedIds = database.pendingSyncOperationIds(remote.objectId)
            database.clearPendingSync(remote.objectId)
            completedIds.forEach { envelopeFile(it).delete() }
            File(applicationContext.filesDir, "drafts").resolve(fileName).delete()
            hasPendingLocal = false
        }
        if (hasPendingLocal) {
            val branched = KhmdConflictBrancher(
                applicationContext.filesDir,
                database,
                { now },
            ).branch(
                IncomingConflictRevision(
                    objectId = remote.objectId,
                    revisionId = remote.revisionId,
                    operation = remote.operation,
                    content = remote.content,
                    contentHash = remote.contentHash,
                    displayTitle = remote.displayTitle,
                    logicalPath = remote.logicalPath,
                ),
            )
            return branched.created
        }
        // Deletes move the document into trash/, replacing an older trashed copy; if rename fails,
        // the text is copied atomically and the original removed. The database is updated only for
        // indexed documents.
        if (remote.operation == "delete") {
            val active = documentsDir().resolve(fileName)
            val trash = trashDir().resolve(fileName)
            if (active.exists()) {
                if (trash.exists() && !trash.delete()) throw IOException("无法替换回收站旧文档")
                if (!active.renameTo(trash)) {
                    writeAtomically(trash, active.readText())
                    if (!active.delete()) throw IOException("无法移除已删除的本地文档")
                }
            }
            if (indexed != null) {
                database.applyRemoteDelete(fileName, remote.revisionId, now)
            }
            return false
        }
        val content = remote.content ?: throw IllegalStateException("云端文档内容缺失")
        val active = documentsDir().resolve(fileName)
        // The file is written before the database record, so applyRemotePut stores the written
        // size. Any trashed copy and draft are removed, since the remote revision is now current.
        writeAtomically(active, content)
        trashDir().resolve(fileName).delete()
        localDraft.delete()
        database.applyRemotePut(
            fileName = fileName,
            title = remote.displayTitle ?: titleOf(content),
            logicalPath = remote.logicalPath ?: fileName,
            size = active.length(),
            contentHash = remote.contentHash,
            revisionId = remote.revisionId,
            now = now,
        )
        return false
    }

    /**
     * Compares a remote put with the local draft when one exists, else with the document file.
     * Deletes, missing files and files over 5 MiB never count as identical; KhmdConflictPolicy
     * compares content, title and path.
     */
    private fun isIdenticalToLocal(
        remote: RemoteObject,
        indexed: IndexedDocument?,
        draft: File,
    ): Boolean {
        if (remote.operation != "put" || remote.content == null) return false
        val local = draft.takeIf(File::isFile)
            ?: documentsDir().resolve("doc-${remote.objectId}.md").takeIf(File::isFile)
            ?: return false
        if (local.length() > MAX_DOCUMENT) return false
        return KhmdConflictPolicy.isIdenticalToLocal(
            operation = remote.operation,
            remoteContent = remote.content,
            remoteTitle = remote.displayTitle,
            remotePath = remote.logicalPath,
            localBytes = local.readBytes(),
            localTitle = indexed?.displayTitle,
            localPath = indexed?.logicalPath,
        )
    }

    /**
     * Applies a remote image. A delete removes the local file, but throws when a local change is
     * pending. A put first handles another object holding the same path: a differing, pending,
     * live local image wins and the remote one is not applied; otherwise the other object's
     * pending work and file are dropped. The target file is written only when missing or
     * different, and then the database is updated.
     */
    private fun applyRemoteAsset(remote: RemoteObject) {
        val now = System.currentTimeMillis()
        if (remote.operation == "delete") {
            val indexed = database.findAssetByObjectId(remote.objectId) ?: return
            if (database.hasPendingSync(remote.objectId)) {
                throw IllegalArgumentException(
                    "图片 ${indexed.path} 同时存在本地修改与云端删除，已停止覆盖",
                )
            }
            val file = assetFile(indexed.path, indexed.objectId)
            if (file.exists() && !file.delete()) throw IOException("无法删除云端已移除的图片")
            database.applyRemoteAssetDelete(remote.objectId, remote.revisionId, now)
            return
        }
        val payload = remote.assetPayload ?: throw IllegalStateException("云端图片载荷缺失")
        val indexed = database.findAssetByObjectId(remote.objectId)
        val collidingIndexed = database.findAsset(payload.path)
        if (collidingIndexed != null && collidingIndexed.objectId != remote.objectId) {
            val collidingFile = assetFile(collidingIndexed.path, collidingIndexed.objectId)
            val collidingHash = if (collidingFile.isFile) {
                sha256File(collidingFile)
            } else {
                collidingIndexed.contentHash
            }
            val collidingPending = database.hasPendingSync(collidingIndexed.objectId)
            if (
                collidingHash != payload.contentHash &&
                collidingPending &&
                collidingIndexed.deletedAt == null
            ) {
                runtime.edit()
                    .putString(
                        "last_error",
                        "图片 ${payload.path} 本机与云端内容不同，已保留本机版本",
                    )
                    .apply()
                return
            }
            val collidingOperationIds = database.pendingSyncOperationIds(
                collidingIndexed.objectId)
            database.clearPendingSync(collidingIndexed.objectId).forEach(::deleteAssetSnapshot)
            collidingOperationIds.forEach { envelopeFile(it).delete() }
            // For managed paths assetFile ignores the object id, so both objects share one file
            // and it is kept; migrated files differ by object id, so the old one is deleted.
            val nextActiveFile = assetFile(payload.path, remote.objectId)
            if (
                collidingFile.isFile &&
                collidingFile.canonicalPath != nextActiveFile.canonicalPath
            ) {
                collidingFile.delete()
            }
        }
        val target = assetFile(payload.path, remote.objectId)
        // With the object's own change pending, identical content clears the pending work and
        // different content throws. Without pending work, a file that no longer matches the
        // indexed hash also throws instead of being overwritten.
        if (database.hasPendingSync(remote.objectId)) {
            val localHash = if (target.isFile) sha256File(target) else ""
            if (localHash != payload.contentHash) {
                throw IllegalArgumentException(
                    "图片 ${payload.path} 同时存在不同的本地与云端内容，已停止覆盖",
                )
            }
            val staleOperationIds = database.pendingSyncOperationIds(remote.objectId)
            database.clearPendingSync(remote.objectId).forEach(::deleteAssetSnapshot)
            staleOperationIds.forEach { envelopeFile(it).delete() }
        } else if (
            indexed != null &&
            target.isFile &&
            indexed.contentHash != payload.contentHash
        ) {
            throw IllegalStateException("云端图片与本地资源校验不一致，已停止覆盖")
        }
        if (!target.isFile || sha256File(target) != payload.contentHash) {
            payload.restoreTo(target)
        }
        database.applyRemoteAssetPut(
            path = payload.path,
            objectId = remote.objectId,
            mimeType = payload.mimeType,
            byteSize = payload.byteSize,
            contentHash = payload.contentHash,
            revisionId = remote.revisionId,
            now = now,
        )
    }

    private fun migratedAssetsDir(): File =
        applicationContext.filesDir.resolve("migrated-assets").apply { mkdirs() }

    /**
     * Maps a sync path to a local file: managed paths go to filesDir/<path>, which must sit
     * directly in images/, and other safe paths go to a file in migrated-assets/ named by
     * KhmdSyncPathPolicy. Canonical paths are compared, so a path that resolves outside the root
     * or into a subfolder throws.
     */
    private fun assetFile(path: String, objectId: String): File {
        require(safeAssetPath(path)) { "非法图片同步路径" }
        val managedAssetPath = KhmdSyncPathPolicy.isManagedAssetPath(path)
        val root = (
            if (managedAssetPath) {
                imagesDir()
            } else {
                migratedAssetsDir()
            }
        ).canonicalFile
        val target = if (managedAssetPath) {
            applicationContext.filesDir.resolve(path).canonicalFile
        } else {
            root.resolve(KhmdSyncPathPolicy.migratedAssetFileName(objectId, path)).canonicalFile
        }
        require(target.parentFile == root) { "图片同步路径越界" }
        return target
    }

    /**
     * The parameter shadows the connection property, which is why the assignment uses
     * this.readTimeout.
     */
    private fun HttpsURLConnection.configureGet(
        config: KhmdSyncConfig,
        readTimeout: Int = READ_TIMEOUT,
    ) {
        requestMethod = "GET"
        connectTimeout = CONNECT_TIMEOUT
        this.readTimeout = readTimeout
        useCaches = false
        setRequestProperty("Accept", "application/json, application/octet-stream")
        setRequestProperty("Authorization", "Bearer ${config.relayToken}")
    }

    private fun documentsDir(): File =
        applicationContext.filesDir.resolve("documents").apply { mkdirs() }

    private fun trashDir(): File = applicationContext.filesDir.resolve("trash").apply { mkdirs() }

    /**
     * Writes UTF-8 text through AtomicFile after a sync to disk; content over 5 MiB throws before
     * anything is written.
     */
    private fun writeAtomically(file: File, content: String) {
        val bytes = content.toByteArray()
        require(bytes.size <= MAX_DOCUMENT)
        val atomicFile = AtomicFile(file)
        val output = atomicFile.startWrite()
        try {
            output.write(bytes)
            output.flush()
            output.fd.sync()
            atomicFile.finishWrite(output)
        } catch (error: Throwable) {
            atomicFile.failWrite(output)
            throw error
        }
    }

    /**
     * Takes the first non-blank line that is not an image, removes one leading heading marker and
     * falls back to a fixed placeholder. Example: a blank line, then ![x](a.png), then "## Notes "
     * gives Notes; "#Notes" keeps its hash because a space must follow.
     */
    private fun titleOf(content: String): String =
        content.lineSequence()
            .map { it.trim() }
            .firstOrNull { it.isNotBlank() && !it.startsWith("![") }
            .orEmpty()
            .replace(Regex("^#{1,6}\\s+"), "")
            .trim()
            .ifBlank { "未命名文档" }

    private fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256")
        .digest(bytes)
        .joinToString("") { "%02x".format(it) }

    /**
     * Accepts the standard UUID text form in either case, with a version digit from 1 to 8 and a
     * variant digit of 8, 9, a or b, so UUID.randomUUID values pass.
     */
    private fun isUuid(value: String): Boolean = Regex(
        "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[1-8][0-9a-fA-F]{3}-" +
            "[89abAB][0-9a-fA-F]{3}-[0-9a-fA-F]{12}$",
    ).matches(value)

    /**
     * Reads until the stream ends or MAX_RESPONSE (64 KiB) is held, as a reply may arrive in
     * several reads. Status 400 and above read the error stream.
     */
    private fun HttpURLConnection.readResponse(): String =
        (if (responseCode >= 400) errorStream else inputStream)?.use { input ->
            val bytes = ByteArray(MAX_RESPONSE)
            var read = 0
            while (read < bytes.size) {
                val count = input.read(bytes, read, bytes.size - read)
                if (count < 0) break
                read += count
            }
            // decodeToString replaces invalid UTF-8, such as a character cut at the 64 KiB limit,
            // with the replacement character instead of throwing.
            if (read > 0) bytes.decodeToString(0, read) else ""
        }.orEmpty()

    private fun HttpURLConnection.readBoundedBytes(limit: Int): ByteArray {
        val stream = inputStream ?: throw IOException("同步对象响应为空")
        return stream.use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 4)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                if (output.size() + read > limit) throw IOException("同步对象超过大小限制")
                output.write(buffer, 0, read)
            }
            output.toByteArray()
        }
    }

    /**
     * Checks a Content-Range header against the requested offset and returns the total size. The
     * start must equal expectedStart, the end must lie inside the total, and the total may not
     * exceed MAX_ASSET_ENVELOPE. A mismatch or missing header throws IOException, so
     * downloadObject tries again.
     */
    private fun parseContentRangeTotal(
        value: String?,
        expectedStart: Long,
    ): Long {
        val match = Regex("""^bytes (\d+)-(\d+)/(\d+)$""").matchEntire(value.orEmpty())
            ?: throw IOException("云端续传响应无效")
        val start = match.groupValues[1].toLong()
        val end = match.groupValues[2].toLong()
        val total = match.groupValues[3].toLong()
        if (
            start != expectedStart ||
            end < start ||
            total <= end ||
            total > MAX_ASSET_ENVELOPE
        ) {
            throw IOException("云端续传范围无效")
        }
        return total
    }

    /**
     * Copies the body into target, after the bytes already there when append is set. A known
     * Content-Length must lie between 1 and the room left under limit, and the running total is
     * checked on every read; a body that adds no bytes throws IOException. Example: limit 100 with
     * 40 bytes kept and Content-Length 70 fails before reading.
     */
    private fun HttpURLConnection.downloadToFile(
        target: File,
        limit: Long,
        append: Boolean,
    ) {
        val remainingKnown = contentLengthLong.takeIf { it >= 0 }
        val existingBytes = if (append) target.length() else 0L
        require(
            remainingKnown == null ||
                (
                    remainingKnown in 1..(limit - existingBytes)
                    ),
        ) { "同步对象超过大小限制" }
        var total = existingBytes
        FileOutputStream(target, append).buffered(256 * 1024).use { output ->
            inputStream.use { input ->
                val buffer = ByteArray(256 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    total += read
                    require(total <= limit) { "同步对象超过大小限制" }
                    output.write(buffer, 0, read)
                }
            }
            if (total <= existingBytes) throw IOException("同步对象响应为空")
            output.flush()
        }
    }

    /**
     * Returns the encrypted envelope for an operation, building it from the snapshot on first use
     * and keeping it at sync-envelopes/<operationId>.bin so resends reuse the same bytes. Image
     * snapshots must be asset-<uuid>.bin files in asset-revisions/ whose SHA-256 still equals
     * contentHash. Document snapshots are rev-<uuid>.md files in revisions/, wrapped in the schema
     * 2 JSON that downloadObject checks.
     */
    private fun loadOrCreateEnvelopeFile(
        config: KhmdSyncConfig,
        operation: SyncOperation,
    ): File {
        val target = envelopeFile(operation.operationId)
        if (target.exists()) return target
        val snapshotName = operation.snapshotFile
            ?: throw IllegalStateException("同步快照不存在")
        val payload = if (operation.objectKind == "asset") {
            require(snapshotName.matches(Regex("^asset-[0-9a-fA-F-]{36}\\.bin$"))) {
                "图片同步快照名称无效"
            }
            val root = assetRevisionsDir().canonicalFile
            val snapshot = root.resolve(snapshotName).canonicalFile
            require(snapshot.parentFile == root && snapshot.isFile) { "图片同步快照已丢失" }
            val expectedHash = checkNotNull(operation.contentHash) { "图片同步哈希缺失" }
            require(sha256File(snapshot) == expectedHash) { "图片同步快照已变化" }
            KhmdSyncAssetEnvelope.encrypt(
                assetFile = snapshot,
                path = operation.fileName,
                mimeType = operation.mimeType ?: assetMimeType(operation.fileName),
                contentHash = expectedHash,
                vaultKey = config.vaultKey,
                vaultId = config.vaultId,
                objectId = operation.objectId,
                revisionId = operation.operationId,
                outputFile = target,
            )
            return target
        } else {
            require(snapshotName.matches(Regex("^rev-[0-9a-fA-F-]{36}\\.md$"))) {
                "同步快照名称无效"
            }
            val root = applicationContext.filesDir.resolve("revisions").canonicalFile
            val snapshot = root.resolve(snapshotName).canonicalFile
            require(snapshot.parentFile == root && snapshot.isFile) { "同步快照已丢失" }
            val content = snapshot.readText(Charsets.UTF_8)
            val indexed = database.findByObjectId(operation.objectId)
            JSONObject()
                .put("schema", 2)
                .put("objectId", operation.objectId)
                .put("kind", "document")
                .put("path", indexed?.logicalPath ?: operation.fileName)
                .put("mime", "text/markdown; charset=utf-8")
                .put("displayTitle", indexed?.displayTitle ?: JSONObject.NULL)
                .put("contentHash", operation.contentHash ?: JSONObject.NULL)
                .put("localRevision", operation.localRevision)
                .put("payloadEncoding", "utf8")
                .put("payload", content)
                .toString()
                .toByteArray(Charsets.UTF_8)
        }
        // The envelope is bound to the vault, the object, the operation id as revision id and the
        // operation type.
        val envelope = KhmdSyncCrypto.encrypt(
            vaultKey = config.vaultKey,
            vaultId = config.vaultId,
            objectId = operation.objectId,
            revisionId = operation.operationId,
            operation = operation.type,
            plaintext = payload,
        )
        // AtomicFile ensures an interrupted write leaves no partial envelope for the exists()
        // check above to reuse.
        val atomicFile = AtomicFile(target)
        val output = atomicFile.startWrite()
        try {
            output.write(envelope)
            output.flush()
            output.fd.sync()
            atomicFile.finishWrite(output)
        } catch (error: Throwable) {
            atomicFile.failWrite(output)
            throw error
        }
        return target
    }

    /**
     * Only 36-character ids of hex digits and hyphens are accepted, which keeps the file inside
     * sync-envelopes/.
     */
    private fun envelopeFile(operationId: String): File {
        require(operationId.matches(Regex("^[0-9a-fA-F-]{36}$")))
        return applicationContext.filesDir.resolve("sync-envelopes").apply { mkdirs() }
            .resolve("$operationId.bin")
    }

    /**
     * Uses the JSON error field when present; a non-JSON or empty body gives a generic message
     * with the status code.
     */
    private fun serverMessage(statusCode: Int, body: String): String {
        val message = runCatching { JSONObject(body).optString("error") }
            .getOrDefault("")
        return if (message.isBlank()) "同步服务返回错误（$statusCode）" else "同步失败：$message"
    }

    /**
     * Backoff starts at 30 s, doubles per attempt and is capped at 6 hours, plus random jitter
     * below a quarter of the base. Example: attempt 1 gives 30,000 ms plus 0 to 7,499; attempt 3
     * gives 120,000 plus 0 to 29,999; from attempt 11 the doubled value of 30,720,000 passes the
     * cap, so the base is 21,600,000.
     */
    private fun retryDelayMillis(attempt: Int): Long {
        val base = minOf(6 * 60 * 60 * 1_000L, 30_000L * (1L shl minOf(attempt - 1, 10)))
        return base + Random.nextLong(0, (base / 4).coerceAtLeast(1))
    }

    /**
     * Sequence 0 marks downloads not taken from the change feed, such as priority and conflict
     * downloads.
     */
    private data class RemoteChange(
        val sequence: Long,
        val objectId: String,
        val revisionId: String,
        val operation: String,
    )

    private data class UploadOutcome(val kind: String, val message: String = "")
    /**
     * hasMore matters only on success results from pull, where doWork reads it to queue a
     * continuation.
     */
    private data class PullOutcome(
        val kind: String,
        val message: String = "",
        val hasMore: Boolean = false,
    )

    /**
     * kind is document, asset, or unknown for tombstones of objects unknown locally. content,
     * logicalPath and displayTitle come with document puts; assetPayload comes with image puts.
     */
    private data class RemoteObject(
        val objectId: String,
        val revisionId: String,
        val operation: String,
        val content: String? = null,
        val contentHash: String? = null,
        val displayTitle: String? = null,
        val logicalPath: String? = null,
        val kind: String = "document",
        val assetPayload: KhmdSyncAssetPayload? = null,
    )

    companion object {
        /**
         * Shared by every worker instance in the process.
         */
        private val ACTIVE = AtomicBoolean(false)
        const val PRIORITY_OBJECT_KEY = "priority_object_id"
        const val PRIORITY_ASSETS_KEY = "priority_asset_ids"
        const val PRIORITY_REQUESTED_KEY = "priority_requested_at"
        /**
         * Ten minutes.
         */
        private const val PRIORITY_TTL_MS = 600_000L
        /**
         * Per run: up to 20 uploads and 10 pages of 10 changes.
         */
        private const val MAX_BATCH = 20
        private const val PULL_PAGE = 10
        private const val MAX_PULL_PAGES = 10
        /**
         * 5 MiB for document text, 64 KiB for responses read into strings, 16 MiB for direct
         * uploads and document plaintext, 26 MiB for image envelopes and downloads.
         */
        private const val MAX_DOCUMENT = 5 * 1024 * 1024
        private const val MAX_RESPONSE = 64 * 1024
        private const val MAX_DIRECT_ENVELOPE = 16 * 1024 * 1024
        private const val MAX_ASSET_ENVELOPE = 26 * 1024 * 1024
        /**
         * Milliseconds; the longer read timeout applies only to object downloads.
         */
        private const val CONNECT_TIMEOUT = 20_000
        private const val READ_TIMEOUT = 30_000
        private const val OBJECT_READ_TIMEOUT = 90_000
        private const val OBJECT_DOWNLOAD_ATTEMPTS = 3
    }
}
