/*
 * Bridges React Native calls to the sync layer. Each @ReactMethod creates short-lived
 * KhmdDatabase, KhmdSyncSecrets and KhmdAccountClient instances, does its work, then resolves the
 * given Promise with a value or map, or rejects it with a fixed error code. State shared across
 * calls lives in two SharedPreferences files: khmd_managed_sync holds vault readiness, and
 * khmd_sync_runtime holds progress that the sync worker writes. Four in-memory pending fields hold
 * work that waits on another activity. Picker and camera flows store a pending record and start an
 * activity; activityListener then routes each result by request code to a finish method. Device
 * pairing is split in two: the new device starts and later claims a request, while a connected
 * device inspects a code or QR and then approves it.
 */
package com.dorsania.khmarkdown

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.EncodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Registered with React Native under the name from getName. Its init block attaches
 * activityListener, so results of activities started here return to this same instance.
 */
class KhmdSyncModule(
    reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
    /**
     * JavaScript looks the module up by this exact string, so renaming it breaks every caller on
     * the JS side.
     */
    override fun getName(): String = "KhmdSync"

    @ReactMethod
    fun status(promise: Promise) {
        try {
            // The database is opened only to read counts and cache candidates, and it is closed
            // before the network call below.
            val database = KhmdDatabase(reactApplicationContext)
            database.ensureReady()
            val queue = database.syncQueueSummary()
            val localDocumentCount = database.list(false).size
            val localImageCount = database.listAssets(true).size
            val trashDocumentCount = database.list(true).size
            // Called while the database is open, because deciding what is unreferenced needs the
            // snapshot names stored there.
            val localCacheFiles = localCacheCandidates(database)
            database.close()
            val secrets = KhmdSyncSecrets(reactApplicationContext)
            val session = secrets.loadSession()
            var vault = secrets.load()
            // ready is written after each setup attempt and by syncNow. vault_attempt_at is the
            // time of the last attempt. logout wipes both.
            val managedPreferences = reactApplicationContext.getSharedPreferences("khmd_managed_sync", Context.MODE_PRIVATE)
            val managedLastAttemptAt = managedPreferences.getLong("vault_attempt_at", 0L)
            // Re-run vault setup unless it is known ready and either connected or attempted recently.
            val readinessUnknown = !managedPreferences.getBoolean("ready", false) ||
                (vault == null &&
                    System.currentTimeMillis() - managedLastAttemptAt > 30_000L)
            // Throttle example: with ready true and no local vault, an attempt made 10 s ago
            // leaves readinessUnknown false, so no call is made; after 30 s it retries. Without a
            // session nothing is attempted. runCatching swallows any failure, so status still
            // resolves.
            if (session != null && readinessUnknown) runCatching {
                // The timestamp is written before the call, so a slow or failing attempt still
                // counts toward the 30-second throttle.
                managedPreferences.edit().putLong("vault_attempt_at", System.currentTimeMillis()).apply()
                val previousVaultId = vault?.vaultId
                val ensuredVault = KhmdAccountClient(reactApplicationContext).ensureAccountVault()
                vault = ensuredVault
                managedPreferences.edit().putBoolean("ready", ensuredVault != null).apply()
                // A run is queued only when the vault id changes, for example from none to a new
                // id, not on every successful check.
                if (ensuredVault != null && previousVaultId != ensuredVault.vaultId) {
                    KhmdSyncScheduler.enqueue(reactApplicationContext, expedited = true)
                }
            }
            val pending = secrets.loadPending()
            // A stored pending recovery is reported only while setup is not marked ready; once
            // ready is true it is ignored here.
            val pendingRecovery = if (managedPreferences.getBoolean("ready", false)) {
                null
            } else secrets.loadPendingRecovery()
            val runtimePrefs = reactApplicationContext.getSharedPreferences("khmd_sync_runtime", Context.MODE_PRIVATE)
            val now = System.currentTimeMillis()
            // Falls back to running_since when no heartbeat was written, so a run flag always has
            // a timestamp to age.
            val runningHeartbeat = runtimePrefs.getLong(
                "heartbeat_at",
                runtimePrefs.getLong("running_since", 0L),
            )
            // The running flag counts only if its timestamp is positive and less than
            // RUNNING_HEARTBEAT_TIMEOUT_MS (4 minutes) old. A heartbeat 5 minutes old makes
            // running false.
            val running = runtimePrefs.getBoolean("running", false) &&
                runningHeartbeat > 0L &&
                now - runningHeartbeat < RUNNING_HEARTBEAT_TIMEOUT_MS
            // Clears a stale running flag so later calls, including the busy check in
            // cleanupStorage, no longer see a run.
            if (!running && runtimePrefs.getBoolean("running", false)) {
                runtimePrefs.edit()
                    .putBoolean("running", false)
                    .remove("running_since")
                    .remove("heartbeat_at")
                    .apply()
            }
            val continuationRequestedAt = runtimePrefs.getLong("continuing_since", 0L)
            // Same aging rule as running, with a 10-minute window measured only from
            // continuing_since; there is no heartbeat fallback.
            val continuing = runtimePrefs.getBoolean("continuing", false) &&
                continuationRequestedAt > 0L &&
                now - continuationRequestedAt < CONTINUATION_TIMEOUT_MS
            if (!continuing && runtimePrefs.getBoolean("continuing", false)) {
                runtimePrefs.edit()
                    .putBoolean("continuing", false)
                    .remove("continuing_since")
                    .apply()
            }
            // The worker's stored last_error is shown only while entries remain queued, retrying
            // or blocked. The queue's own lastError always takes precedence over it.
            val hasQueuedWork = queue.queued > 0 || queue.retrying > 0 || queue.blocked > 0
            val lastError = queue.lastError ?: if (hasQueuedWork) {
                runtimePrefs.getString("last_error", null)
            } else null
            // Branch order sets priority: a live run reports the worker's phase, then continuing,
            // then blocked, retrying and queued. For example, 1 blocked and 3 queued entries give
            // attention.
            val phase = when {
                running -> runtimePrefs.getString("phase", "preparing") ?: "preparing"
                continuing -> "waiting"
                queue.blocked > 0 -> "attention"
                queue.retrying > 0 -> "retry_wait"
                queue.queued > 0 -> "queued"
                else -> "idle"
            }
            // The session limit is sent as both cloudBytes and cloudQuotaBytes. It is 0 when
            // signed out or when capabilities are absent.
            val cloudLimitBytes = session?.capabilities?.cloudBytes ?: 0L
            promise.resolve(Arguments.createMap().apply {
                putBoolean("connected", vault != null)
                putBoolean("accountConnected", session != null)
                putBoolean("recoveryRequired", pendingRecovery != null)
                putBoolean("recoveryConfigured", pendingRecovery?.recoveryConfigured ?: false)
                // accessExpiresAt is compared in seconds, so current milliseconds are divided by
                // 1000. A missing session or expiry reports false.
                putBoolean("tokenExpired", session?.accessExpiresAt?.let { it <= System.currentTimeMillis() / 1000 } ?: false)
                putBoolean("running", running)
                putBoolean("continuing", continuing)
                putString("phase", phase)
                putInt("phaseCurrent", runtimePrefs.getInt("phase_current", 0))
                putInt("phaseTotal", runtimePrefs.getInt("phase_total", 0))
                putInt("queued", queue.queued)
                putInt("retrying", queue.retrying)
                putInt("blocked", queue.blocked)
                putInt("conflicts", queue.conflicts)
                // Epoch milliseconds go out as doubles because the bridge map has putInt and
                // putDouble but no long setter. Values of this size fit exactly in a double.
                putDouble("lastSuccessAt", runtimePrefs.getLong("last_success_at", 0L).toDouble())
                putString("lastError", lastError)
                putString("displayName", session?.displayName)
                putString("tier", session?.tier)
                putBoolean("cloudSync", session?.capabilities?.cloudSync ?: false)
                putDouble("cloudBytes", cloudLimitBytes.toDouble())
                putDouble("cloudUsedBytes", runtimePrefs.getLong("cloud_used_bytes", 0L).toDouble())
                putDouble("cloudQuotaBytes", cloudLimitBytes.toDouble())
                putInt("cloudObjectCount", runtimePrefs.getInt("cloud_object_count", 0))
                putInt("cloudTombstoneCount", runtimePrefs.getInt("cloud_tombstone_count", 0))
                putInt("pendingUploadCount", runtimePrefs.getInt("cloud_pending_upload_count", 0))
                putDouble("pendingUploadBytes", runtimePrefs.getLong("cloud_pending_upload_bytes", 0L).toDouble())
                putInt("cleanupUploadCount", runtimePrefs.getInt("cloud_cleanup_count", 0))
                putDouble("cleanupUploadBytes", runtimePrefs.getLong("cloud_cleanup_bytes", 0L).toDouble())
                putDouble("storageStatsUpdatedAt", runtimePrefs.getLong("cloud_stats_updated_at", 0L).toDouble())
                putString("storageStatsError", runtimePrefs.getString("cloud_stats_error", null))
                putInt("localDocuments", localDocumentCount)
                putInt("localImages", localImageCount)
                putInt("trashDocuments", trashDocumentCount)
                putInt("localCacheFiles", localCacheFiles.size)
                // Sums each candidate's current length; a file removed since listing reports
                // length 0.
                putDouble("localCacheBytes", localCacheFiles.sumOf(File::length).toDouble())
                putBoolean("aiTools", session?.capabilities?.aiTools ?: false)
                putBoolean("previewChannel", session?.capabilities?.previewChannel ?: false)
                putString("entitlementExpiresAt", session?.capabilities?.entitlementExpiresAt)
                putString("accountId", session?.accountId)
                putString("vaultId", vault?.vaultId)
                putString("recoveryVaultId", pendingRecovery?.vaultId)
                putString("pendingUserCode", pending?.userCode)
                putDouble("pendingExpiresAt", (pending?.expiresAt ?: 0L).toDouble())
                // Reads the new-device pairing request stored by startDevicePairing while the map
                // is being built.
                val devicePairing = secrets.loadPendingPairing()
                putBoolean("devicePairingPending", devicePairing != null)
                putString("devicePairingCode", devicePairing?.manualCode)
                putDouble("devicePairingExpiresAt", (devicePairing?.expiresAt ?: 0L).toDouble())
            })
        } catch (error: Throwable) {
            // Any failure, whether from the database, the secret store or the network, rejects
            // with this one code and passes the thrown message through.
            promise.reject("SYNC_STATUS_FAILED", error.message, error)
        }
    }

    @ReactMethod
    fun cleanupStorage(promise: Promise) {
        val runtimePrefs = reactApplicationContext.getSharedPreferences("khmd_sync_runtime", Context.MODE_PRIVATE)
        // Reads the raw flags without the timeout aging that status applies. A stale flag
        // therefore blocks cleanup until a status call has cleared it.
        if (runtimePrefs.getBoolean("running", false) || runtimePrefs.getBoolean("continuing", false)) {
            promise.reject("SYNC_CLEANUP_BUSY", "同步进行中，请完成后再清理")
            return
        }
        try {
            // Cloud cleanup runs first. If it throws, no local file is deleted and no stats are
            // saved.
            val cloud = KhmdAccountClient(reactApplicationContext).cleanupCloudStorage()
            val database = KhmdDatabase(reactApplicationContext)
            database.ensureReady()
            var localFileCount = 0
            var localBytes = 0L
            // Length is read before deleting because a deleted file reports 0. Only files whose
            // delete succeeds are counted toward the totals.
            for (file in localCacheCandidates(database)) {
                val bytes = file.length()
                if (file.delete()) {
                    localFileCount += 1
                    localBytes += bytes
                }
            }
            database.close()
            // Saving the stats also removes any stored cloud_stats_error.
            saveStorageStats(runtimePrefs, cloud.stats)
            promise.resolve(Arguments.createMap().apply {
                putBoolean("ok", true)
                putInt("localCleanedFiles", localFileCount)
                putDouble("localReclaimedBytes", localBytes.toDouble())
                putInt("cloudCleanedUploads", cloud.cleanedCount)
                putDouble("cloudReclaimedBytes", cloud.reclaimedBytes.toDouble())
            })
        } catch (error: Throwable) {
            promise.reject("SYNC_CLEANUP_FAILED", error.message, error)
        }
    }

    /**
     * Returns files older than 24 hours from filesDir/revisions and filesDir/asset-revisions that
     * no database row references. Document snapshots must also match the rev-…md name pattern,
     * while any asset snapshot name is accepted. A missing folder makes listFiles return null,
     * which orEmpty turns into no files.
     */
    private fun localCacheCandidates(database: KhmdDatabase): List<File> {
        // The cutoff is now minus 86,400,000 ms. A file modified exactly at the cutoff still
        // qualifies.
        val oldEnough = System.currentTimeMillis() - 24 * 60 * 60 * 1000L
        val referencedSnapshots = database.referencedSnapshotFiles()
        val referencedAssetSnapshots = database.referencedAssetSnapshotFiles()
        // Allows 36 characters of hex digits and hyphens, the length of UUID text, but does not
        // check where the hyphens fall.
        val snapshotPattern = Regex("^rev-[0-9a-fA-F-]{36}\\.md$")
        val documentSnapshots = File(reactApplicationContext.filesDir, "revisions")
            .listFiles { file ->
                file.isFile &&
                    snapshotPattern.matches(file.name) &&
                    file.name !in referencedSnapshots &&
                    file.lastModified() <= oldEnough
            }.orEmpty()
        val assetSnapshots = File(reactApplicationContext.filesDir, "asset-revisions")
            .listFiles { file ->
                file.isFile &&
                    file.name !in referencedAssetSnapshots &&
                    file.lastModified() <= oldEnough
            }.orEmpty()
        return documentSnapshots.toList() + assetSnapshots
    }

    private fun saveStorageStats(
        runtimePrefs: SharedPreferences,
        stats: KhmdCloudStorageStats,
    ) {
        runtimePrefs.edit()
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
    }

    @ReactMethod
    fun syncNow(promise: Promise) {
        try {
            val vault = KhmdAccountClient(reactApplicationContext).ensureAccountVault()
                ?: throw IllegalStateException("请先登录 khMarkdown 账号")
            // ready is set before the capability check, so an account without cloud sync is still
            // marked ready and status stops re-running setup.
            reactApplicationContext.getSharedPreferences("khmd_managed_sync", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("ready", true)
                .apply()
            // Both conditions must pass: cloudSync true with a cloudBytes limit of 0 is still
            // refused.
            if (!vault.capabilities.cloudSync || vault.capabilities.cloudBytes < 1L) {
                throw IllegalStateException("当前账号未开通云同步能力")
            }
            val database = KhmdDatabase(reactApplicationContext)
            database.ensureReady()
            // Blocked entries are released with the current time before the run is queued, so that
            // run can pick them up.
            database.retryBlockedSync(System.currentTimeMillis())
            database.close()
            KhmdSyncScheduler.enqueue(reactApplicationContext, expedited = true)
            promise.resolve(true)
        } catch (error: Throwable) {
            promise.reject("SYNC_START_FAILED", error.message, error)
        }
    }

    @ReactMethod
    fun desktopHandoff(objectIdHint: String?, promise: Promise) {
        try {
            // A null or blank hint falls through to the service lookup. A non-blank hint must be
            // UUID text; it is lowercased and given zero updatedAt and expiresAt.
            val handoff = objectIdHint?.takeIf(String::isNotBlank)?.let {
                require(UUID_PATTERN.matches(it)) { "电脑当前文稿标识无效" }
                KhmdDesktopHandoff(objectId = it.lowercase(), updatedAt = 0L, expiresAt = 0L)
            } ?: KhmdAccountClient(reactApplicationContext).desktopHandoff()
            // Only the service lookup can yield null, in which case the result is just available
            // false.
            if (handoff == null) {
                promise.resolve(Arguments.createMap().apply { putBoolean("available", false) })
                return
            }
            val database = KhmdDatabase(reactApplicationContext)
            database.ensureReady()
            val document = database.findByObjectId(handoff.objectId)
            // An asset is missing when it has no row or when its row has deletedAt set.
            val missingAssets = handoff.assetObjectIds.filter { objectId ->
                val asset = database.findAssetByObjectId(objectId)
                asset == null || asset.deletedAt != null
            }
            database.close()
            val needsDocument = document == null || document.deletedAt != null
            // Priority keys are written only when something is missing; otherwise earlier priority
            // values stay as they were.
            if (needsDocument || missingAssets.isNotEmpty()) {
                val editor = reactApplicationContext
                    .getSharedPreferences("khmd_sync_runtime", Context.MODE_PRIVATE)
                    .edit()
                    .putLong("priority_requested_at", System.currentTimeMillis())
                // Asset ids are written only for service lookups. With a hint, the earlier
                // priority_asset_ids value is left untouched.
                if (objectIdHint.isNullOrBlank()) {
                    editor.putString("priority_asset_ids", missingAssets.joinToString(","))
                }
                // If the document exists locally and only assets are missing, an older
                // priority_object_id is removed.
                if (needsDocument) {
                    editor.putString("priority_object_id", handoff.objectId)
                } else {
                    editor.remove("priority_object_id")
                }
                editor.apply()
            }
            promise.resolve(Arguments.createMap().apply {
                putBoolean("available", true)
                putString("objectId", handoff.objectId)
                putDouble("updatedAt", handoff.updatedAt.toDouble())
                putDouble("expiresAt", handoff.expiresAt.toDouble())
                putBoolean("pending", needsDocument)
                putInt("missingAssets", missingAssets.size)
                // The document map is added only for a live local copy, matching pending being
                // false.
                document?.takeIf { it.deletedAt == null }?.let { localDocument ->
                    putMap("document", Arguments.createMap().apply {
                        putString("fileName", localDocument.fileName)
                        putString("title", localDocument.displayTitle)
                        putString("logicalPath", localDocument.logicalPath ?: "")
                        putDouble("updatedAt", localDocument.updatedAt.toDouble())
                        putDouble("size", localDocument.size.toDouble())
                    })
                }
            })
        } catch (error: Throwable) {
            promise.reject("SYNC_HANDOFF_FAILED", error.message, error)
        }
    }

    @ReactMethod
    fun beginLogin(promise: Promise) {
        try {
            val pending = KhmdAccountClient(reactApplicationContext).beginAuthorization()
            // If the URL fails the https check in openBrowser, the promise rejects even though
            // authorization has already begun.
            openBrowser(pending.verificationUriComplete)
            promise.resolve(pendingMap(pending, "pending"))
        } catch (error: Throwable) {
            promise.reject("SYNC_LOGIN_START_FAILED", error.message, error)
        }
    }

    @ReactMethod
    fun openAuthorization(promise: Promise) {
        try {
            val pending = KhmdSyncSecrets(reactApplicationContext).loadPending()
                ?: throw IllegalStateException("当前没有待完成的账号授权")
            openBrowser(pending.verificationUriComplete)
            promise.resolve(true)
        } catch (error: Throwable) {
            promise.reject("SYNC_LOGIN_OPEN_FAILED", error.message, error)
        }
    }

    @ReactMethod
    fun pollLogin(promise: Promise) {
        try {
            val result = KhmdAccountClient(reactApplicationContext).exchangeAuthorization()
            if (result == null) {
                promise.resolve(pendingMap(KhmdSyncSecrets(reactApplicationContext).loadPending(), "pending"))
                return
            }
            // A returned config means the vault is usable, so blocked entries are released and a
            // run is queued. Without one, only the state and account details are reported.
            if (result.config != null) {
                val database = KhmdDatabase(reactApplicationContext)
                database.ensureReady()
                database.retryBlockedSync(System.currentTimeMillis())
                database.close()
                KhmdSyncScheduler.enqueue(reactApplicationContext, expedited = true)
            }
            promise.resolve(Arguments.createMap().apply {
                putString("state", result.state)
                // Falls back to the stored session when the exchange returned no config.
                putString(
                    "displayName",
                    result.config?.displayName ?: KhmdSyncSecrets(reactApplicationContext).loadSession()?.displayName,
                )
                putString(
                    "tier",
                    result.config?.tier ?: KhmdSyncSecrets(reactApplicationContext).loadSession()?.tier,
                )
                putBoolean("recoveryConfigured", result.recovery?.recoveryConfigured ?: false)
            })
        } catch (error: Throwable) {
            promise.reject("SYNC_LOGIN_POLL_FAILED", error.message, error)
        }
    }

    @ReactMethod
    fun setRecoveryPassword(password: String, promise: Promise) {
        try {
            // The value from configureRecovery is passed straight to JavaScript.
            promise.resolve(KhmdAccountClient(reactApplicationContext).configureRecovery(password))
        } catch (error: Throwable) {
            promise.reject("SYNC_RECOVERY_SETUP_FAILED", error.message, error)
        }
    }

    @ReactMethod
    fun recoverVault(password: String, promise: Promise) {
        val secrets = KhmdSyncSecrets(reactApplicationContext)
        val guard = KhmdRecoveryAttemptGuard(reactApplicationContext)
        val pending = secrets.loadPendingRecovery()
        try {
            // The guard is consulted only when a pending recovery exists. If check throws, the
            // password is never tried and the catch below rejects.
            pending?.let { guard.check(it.vaultId) }
            val local = KhmdAccountClient(reactApplicationContext).recoverPendingVault(password)
            val database = KhmdDatabase(reactApplicationContext)
            database.ensureReady()
            // The begin, commit and complete calls run in that order, so the new vault's cursor
            // starts at 0 before the switch is completed.
            database.beginSyncVaultSwitch()
            database.commitSyncCursor(local.vaultId, 0L, System.currentTimeMillis())
            database.completeSyncVaultSwitch(local.vaultId, System.currentTimeMillis())
            database.close()
            guard.clear(local.vaultId)
            KhmdSyncScheduler.enqueue(reactApplicationContext, expedited = true)
            promise.resolve(true)
        } catch (error: Throwable) {
            // A failure is recorded only when the message starts with this fixed prefix, so other
            // errors, such as network ones, are not counted as attempts.
            if (pending != null && error.message?.startsWith("恢复密码不正确") == true) {
                guard.recordFailure(pending.vaultId)
            }
            promise.reject("SYNC_RECOVERY_FAILED", error.message, error)
        }
    }

    @ReactMethod
    fun exportRecoveryPackage(password: String, suggestedName: String, promise: Promise) {
        try {
            // Only one export or import may be outstanding, because each activity result is
            // matched to the single stored record.
            if (pendingRecoveryExport != null || pendingRecoveryImport != null) {
                error("已有恢复包操作正在进行")
            }
            val local = KhmdSyncSecrets(reactApplicationContext).load()
                ?: error("请先连接加密保险库")
            val packageBytes = KhmdOfflineRecoveryPackage.create(
                KhmdOfflineRecoveryMaterial(
                    accountId = local.accountId,
                    vaultId = local.vaultId,
                    vaultKey = local.vaultKey,
                    createdAt = System.currentTimeMillis(),
                ),
                password,
            )
            // Replaces slashes, reserved characters and control characters with '-', trims, caps
            // the name at 100 characters, substitutes a default when blank, and appends the
            // extension unless present. The extension comes after the cap. Example: 'a/b' becomes
            // 'a-b.khmd-recovery'.
            val safeName = suggestedName.replace(Regex("[\\\\/:*?\"<>|\\u0000-\\u001F]"), "-")
                .trim()
                .take(100)
                .ifBlank { "khMarkdown-recovery" }
                .let { if (it.endsWith(".khmd-recovery", ignoreCase = true)) it else "$it.khmd-recovery" }
            val activity = reactApplicationContext.currentActivity ?: error("当前没有可用窗口")
            // Stored before the activity starts so the result callback finds it. If starting
            // fails, the catch below zeroes the bytes and discards the record.
            pendingRecoveryExport = PendingRecoveryExport(packageBytes, promise)
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "application/vnd.khmarkdown.recovery"
                putExtra(Intent.EXTRA_TITLE, safeName)
            }
            activity.startActivityForResult(intent, EXPORT_RECOVERY_REQUEST)
        } catch (error: Throwable) {
            // Only discard the export started by this call, not one already in progress.
            if (pendingRecoveryExport?.promise === promise) {
                pendingRecoveryExport?.bytes?.fill(0)
                pendingRecoveryExport = null
            }
            promise.reject("SYNC_RECOVERY_EXPORT_FAILED", error.message, error)
        }
    }

    @ReactMethod
    fun importRecoveryPackage(password: String, promise: Promise) {
        try {
            if (pendingRecoveryExport != null || pendingRecoveryImport != null) {
                error("已有恢复包操作正在进行")
            }
            // A session is required because activation later binds the recovered vault to the
            // session's account id.
            check(KhmdSyncSecrets(reactApplicationContext).loadSession() != null) { "请先登录同步账号" }
            KhmdVaultRecovery.validatePassword(password)
            val activity = reactApplicationContext.currentActivity ?: error("当前没有可用窗口")
            pendingRecoveryImport = PendingRecoveryImport(password, promise)
            // The picker accepts the package type plus generic binary and plain-text types.
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "application/octet-stream"
                putExtra(
                    Intent.EXTRA_MIME_TYPES,
                    arrayOf("application/vnd.khmarkdown.recovery", "application/octet-stream", "text/plain"),
                )
            }
            activity.startActivityForResult(intent, IMPORT_RECOVERY_REQUEST)
        } catch (error: Throwable) {
            if (pendingRecoveryImport?.promise === promise) {
                pendingRecoveryImport = null
            }
            promise.reject("SYNC_RECOVERY_IMPORT_FAILED", error.message, error)
        }
    }

    @ReactMethod
    fun createIndependentVault(promise: Promise) {
        try {
            KhmdAccountClient(reactApplicationContext).createIndependentVault()
            KhmdSyncScheduler.enqueue(reactApplicationContext, expedited = true)
            promise.resolve(true)
        } catch (error: Throwable) {
            promise.reject("SYNC_NEW_VAULT_FAILED", error.message, error)
        }
    }

    @ReactMethod
    fun startDevicePairing(promise: Promise) {
        try {
            val secrets = KhmdSyncSecrets(reactApplicationContext)
            val existing = secrets.loadPendingPairing()
            if (existing != null) {
                // Reuse keeps the same keys and codes, so calling this twice shows the same
                // pairing.
                promise.resolve(pairingStartMap(existing, createPairingQr(existing)))
                return
            }
            val keys = KhmdDevicePairing.generateKeyPair()
            val accountClient = KhmdAccountClient(reactApplicationContext)
            val start = accountClient.startDevicePairing(keys.publicKey)
            // The service must echo back the public key it was sent; otherwise the call rejects
            // before anything is stored.
            require(start.requesterPublicKey.contentEquals(keys.publicKey)) {
                "服务端返回的设备公钥不一致"
            }
            val pending = KhmdPendingDevicePairing(
                pairingId = start.pairingId,
                secret = start.secret,
                manualCode = start.manualCode,
                vaultId = start.vaultId,
                requesterPrivateKey = keys.privateKey,
                requesterPublicKey = keys.publicKey,
                expiresAt = start.expiresAt,
            )
            // The private key is kept in the stored request because claimDevicePairing needs it to
            // unwrap the vault key.
            secrets.storePendingPairing(pending)
            promise.resolve(pairingStartMap(pending, createPairingQr(pending)))
        } catch (error: Throwable) {
            promise.reject("SYNC_PAIRING_START_FAILED", error.message, error)
        }
    }

    @ReactMethod
    fun claimDevicePairing(promise: Promise) {
        try {
            val secrets = KhmdSyncSecrets(reactApplicationContext)
            val pending = secrets.loadPendingPairing()
                ?: error("当前没有等待中的设备配对")
            val accountClient = KhmdAccountClient(reactApplicationContext)
            val claim = accountClient.claimDevicePairing(pending)
            // Pending returns early with the service's expiry and leaves the stored request in
            // place for the next poll.
            if (claim.state == "pending") {
                promise.resolve(Arguments.createMap().apply {
                    putString("state", "pending")
                    putDouble("expiresAt", claim.expiresAt.toDouble())
                })
                return
            }
            // The response must name the same vault and echo the same public key as the stored
            // request before any key is unwrapped.
            require(
                claim.vaultId == pending.vaultId &&
                    claim.requesterPublicKey?.contentEquals(pending.requesterPublicKey) == true,
            ) { "配对响应与本机请求不一致" }
            val responderDeviceId = checkNotNull(claim.responderDeviceId) {
                "配对响应缺少批准设备"
            }
            val envelope = checkNotNull(claim.envelope) {
                "配对响应缺少加密密钥"
            }
            // The unwrap is bound to the pairing id, vault id, both device ids and the requester
            // key. approveDevicePairing wraps with these same values on the other device.
            val vaultKey = KhmdDevicePairing.unwrapVaultKey(
                envelope = envelope,
                requesterPrivateKey = pending.requesterPrivateKey,
                pairingId = pending.pairingId,
                vaultId = pending.vaultId,
                requesterDeviceId = accountClient.deviceId(),
                responderDeviceId = responderDeviceId,
                requesterPublicKey = pending.requesterPublicKey,
            )
            // The key is zeroed in finally whether activation succeeds or throws. Acknowledge and
            // local clearing happen only after activation succeeds.
            try {
                activateRecoveredVault(pending.vaultId, vaultKey)
                accountClient.acknowledgeDevicePairing(pending)
                secrets.clearPendingPairing()
            } finally {
                vaultKey.fill(0)
            }
            promise.resolve(Arguments.createMap().apply {
                putString("state", "connected")
            })
        } catch (error: Throwable) {
            promise.reject("SYNC_PAIRING_CLAIM_FAILED", error.message, error)
        }
    }

    @ReactMethod
    fun cancelDevicePairing(promise: Promise) {
        try {
            val secrets = KhmdSyncSecrets(reactApplicationContext)
            secrets.loadPendingPairing()?.let { pending ->
                try {
                    KhmdAccountClient(reactApplicationContext).cancelDevicePairing(pending)
                } finally {
                    secrets.clearPendingPairing()
                }
            }
            promise.resolve(true)
        } catch (error: Throwable) {
            promise.reject("SYNC_PAIRING_CANCEL_FAILED", error.message, error)
        }
    }

    @ReactMethod
    fun inspectPairingCode(manualCode: String, promise: Promise) {
        try {
            val code = manualCode.trim().uppercase()
            val inspection = KhmdAccountClient(reactApplicationContext)
                .inspectDevicePairing(null, null, code)
            pendingPairingApproval = PairingApproval(inspection, null, code)
            promise.resolve(pairingInspectionMap(inspection))
        } catch (error: Throwable) {
            promise.reject("SYNC_PAIRING_INSPECT_FAILED", error.message, error)
        }
    }

    @ReactMethod
    fun scanDevicePairing(promise: Promise) {
        try {
            if (pendingPairingScan != null) error("已有扫码操作正在进行")
            val activity = reactApplicationContext.currentActivity ?: error("当前没有可用窗口")
            val directory = File(reactApplicationContext.cacheDir, "khmd-pairing").apply {
                mkdirs()
            }
            // A timestamped name keeps each scan on its own file.
            val imageFile = File(directory, "scan-${System.currentTimeMillis()}.jpg")
            val imageUri = FileProvider.getUriForFile(
                reactApplicationContext,
                "${reactApplicationContext.packageName}.fileprovider",
                imageFile,
            )
            // Stored before launch. The read and write URI grants let the camera app write to the
            // content URI.
            pendingPairingScan = PendingPairingScan(imageFile, promise)
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }
            activity.startActivityForResult(intent, PAIRING_SCAN_REQUEST)
        } catch (error: Throwable) {
            if (pendingPairingScan?.promise === promise) {
                pendingPairingScan = null
            }
            promise.reject("SYNC_PAIRING_SCAN_FAILED", error.message, error)
        }
    }

    @ReactMethod
    fun approveDevicePairing(promise: Promise) {
        try {
            val approval = pendingPairingApproval ?: error("请先扫描二维码或输入配对码")
            val vault = KhmdSyncSecrets(reactApplicationContext).load()
                ?: error("当前设备尚未连接保险库")
            require(vault.vaultId == approval.inspection.vaultId) {
                "配对请求不属于当前保险库"
            }
            // The envelope is bound to the pairing, vault, both device ids and the requester's
            // public key. These are the same values claimDevicePairing uses to unwrap it.
            val envelope = KhmdDevicePairing.wrapVaultKey(
                vaultKey = vault.vaultKey,
                pairingId = approval.inspection.pairingId,
                vaultId = vault.vaultId,
                requesterDeviceId = approval.inspection.requesterDeviceId,
                responderDeviceId = vault.deviceId,
                requesterPublicKey = approval.inspection.requesterPublicKey,
            )
            KhmdAccountClient(reactApplicationContext).approveDevicePairing(
                inspection = approval.inspection,
                secret = approval.secret,
                manualCode = approval.manualCode,
                envelope = envelope,
            )
            // Cleared only on success, so a failed approval can be retried without inspecting
            // again.
            pendingPairingApproval = null
            promise.resolve(true)
        } catch (error: Throwable) {
            promise.reject("SYNC_PAIRING_APPROVE_FAILED", error.message, error)
        }
    }

    @ReactMethod
    fun listConflicts(promise: Promise) {
        var database: KhmdDatabase? = null
        try {
            database = KhmdDatabase(reactApplicationContext).apply { ensureReady() }
            promise.resolve(Arguments.createArray().apply {
                KhmdConflictResolver(
                    storageRoot = reactApplicationContext.filesDir,
                    database = database,
                ).list().forEach { pushMap(conflictMap(it)) }
            })
        } catch (error: Throwable) {
            promise.reject("SYNC_CONFLICT_LIST_FAILED", error.message, error)
        } finally {
            database?.close()
        }
    }

    @ReactMethod
    fun readConflict(conflictId: String, promise: Promise) {
        var database: KhmdDatabase? = null
        try {
            database = KhmdDatabase(reactApplicationContext).apply { ensureReady() }
            val detail = KhmdConflictResolver(
                storageRoot = reactApplicationContext.filesDir,
                database = database,
            ).read(conflictId)
            promise.resolve(
                conflictMap(detail.conflict).apply {
                    putString("localContent", detail.localContent)
                    putString("remoteContent", detail.remoteContent)
                    putDouble("localBytes", detail.localBytes.toDouble())
                    detail.remoteBytes?.let { putDouble("remoteBytes", it.toDouble()) }
                        ?: putNull("remoteBytes")
                    putBoolean("localTruncated", detail.localTruncated)
                    putBoolean("remoteTruncated", detail.remoteTruncated)
                },
            )
        } catch (error: Throwable) {
            promise.reject("SYNC_CONFLICT_READ_FAILED", error.message, error)
        } finally {
            database?.close()
        }
    }

    @ReactMethod
    fun resolveConflict(conflictId: String, strategy: String, promise: Promise) {
        var database: KhmdDatabase? = null
        try {
            database = KhmdDatabase(reactApplicationContext).apply { ensureReady() }
            KhmdConflictResolver(
                storageRoot = reactApplicationContext.filesDir,
                database = database,
            ).resolve(conflictId, strategy)
            KhmdSyncScheduler.enqueue(reactApplicationContext, expedited = true)
            promise.resolve(true)
        } catch (error: Throwable) {
            promise.reject("SYNC_CONFLICT_RESOLVE_FAILED", error.message, error)
        } finally {
            database?.close()
        }
    }

    @ReactMethod
    fun planConflicts(promise: Promise) {
        var database: KhmdDatabase? = null
        try {
            database = KhmdDatabase(reactApplicationContext).apply { ensureReady() }
            val plan = KhmdConflictResolver(
                storageRoot = reactApplicationContext.filesDir,
                database = database,
            ).plan()
            promise.resolve(Arguments.createMap().apply {
                putInt("identical", plan.identical)
                putInt("different", plan.different)
                putInt("remoteDeletes", plan.remoteDeletes)
            })
        } catch (error: Throwable) {
            promise.reject("SYNC_CONFLICT_PLAN_FAILED", error.message, error)
        } finally {
            database?.close()
        }
    }

    @ReactMethod
    fun resolveAllConflicts(mode: String, promise: Promise) {
        var database: KhmdDatabase? = null
        try {
            database = KhmdDatabase(reactApplicationContext).apply { ensureReady() }
            val result = KhmdConflictResolver(
                storageRoot = reactApplicationContext.filesDir,
                database = database,
            ).resolveAll(mode)
            if (result.resolved > 0) {
                KhmdSyncScheduler.enqueue(reactApplicationContext, expedited = true)
            }
            promise.resolve(Arguments.createMap().apply {
                putInt("resolved", result.resolved)
                putInt("failed", result.failed)
                putArray("errors", Arguments.createArray().apply {
                    result.errors.take(20).forEach { pushString(it) }
                })
            })
        } catch (error: Throwable) {
            promise.reject("SYNC_CONFLICT_RESOLVE_ALL_FAILED", error.message, error)
        } finally {
            database?.close()
        }
    }

    @ReactMethod
    fun logout(promise: Promise) {
        try {
            val secrets = KhmdSyncSecrets(reactApplicationContext)
            val session = secrets.loadSession()
            if (session != null) {
                KhmdAccountClient(reactApplicationContext).logout(session)
            } else {
                secrets.clearSession()
            }
            reactApplicationContext.getSharedPreferences("khmd_managed_sync", Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply()
            promise.resolve(true)
        } catch (error: Throwable) {
            promise.reject("SYNC_LOGOUT_FAILED", error.message, error)
        }
    }

    /**
     * A null pending record still yields a map: null code, expiresAt 0 and a 5-second default poll
     * interval.
     */
    private fun pendingMap(pending: KhmdPendingAuth?, state: String): WritableMap =
        Arguments.createMap().apply {
            putString("state", state)
            putString("userCode", pending?.userCode)
            putDouble("expiresAt", (pending?.expiresAt ?: 0L).toDouble())
            putInt("intervalSeconds", pending?.intervalSeconds ?: 5)
        }

    /**
     * Shared by listConflicts and readConflict; readConflict adds content fields to the same map.
     */
    private fun conflictMap(conflict: SyncConflict): WritableMap =
        Arguments.createMap().apply {
            putString("conflictId", conflict.conflictId)
            putString("kind", conflict.kind)
            putString("localFileName", conflict.localFileName)
            putString("remoteCopyFileName", conflict.remoteCopyFileName)
            putString("localTitle", conflict.localTitle)
            putString("remoteTitle", conflict.remoteTitle)
            putDouble("createdAt", conflict.createdAt.toDouble())
            putInt("layoutVersion", conflict.layoutVersion)
            putString("backupStatus", conflict.backupStatus)
        }

    /**
     * Opens only https URLs with a non-blank host. NEW_TASK is needed because the start comes from
     * the application context, not an activity.
     */
    private fun openBrowser(url: String) {
        val uri = Uri.parse(url)
        require(uri.scheme == "https" && !uri.host.isNullOrBlank()) { "授权地址无效" }
        reactApplicationContext.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Receives every activity result delivered to the React context. Request codes other than the
     * three below are ignored.
     */
    private val activityListener = object : BaseActivityEventListener() {
        override fun onActivityResult(
            activity: Activity,
            requestCode: Int,
            resultCode: Int,
            data: Intent?,
        ) {
            when (requestCode) {
                EXPORT_RECOVERY_REQUEST -> finishRecoveryExport(resultCode, data?.data)
                // These two reach the network, so they run off the main thread.
                IMPORT_RECOVERY_REQUEST -> Thread { finishRecoveryImport(resultCode, data?.data) }.start()
                PAIRING_SCAN_REQUEST -> Thread { finishPairingScan(resultCode) }.start()
            }
        }
    }

    /**
     * Takes and clears the pending export first, so a repeated callback does nothing. Cancel or a
     * missing URI resolves false; otherwise the bytes are written with mode wt. The package bytes
     * are zeroed in finally in every case.
     */
    private fun finishRecoveryExport(resultCode: Int, uri: Uri?) {
        val pending = pendingRecoveryExport ?: return
        pendingRecoveryExport = null
        try {
            if (resultCode != Activity.RESULT_OK || uri == null) {
                pending.promise.resolve(false)
                return
            }
            reactApplicationContext.contentResolver.openOutputStream(uri, "wt")
                ?.use { output ->
                    output.write(pending.bytes)
                    output.flush()
                }
                ?: throw IllegalArgumentException("无法写入恢复包")
            pending.promise.resolve(true)
        } catch (error: Throwable) {
            pending.promise.reject("SYNC_RECOVERY_EXPORT_FAILED", error.message, error)
        } finally {
            pending.bytes.fill(0)
        }
    }

    private fun finishRecoveryImport(resultCode: Int, uri: Uri?) {
        // Reads the chosen file with a size cap, opens the package with the held password and
        // activates the recovered vault. Cancel or a missing URI resolves false.
        val pending = pendingRecoveryImport ?: return
        pendingRecoveryImport = null
        try {
            if (resultCode != Activity.RESULT_OK || uri == null) {
                pending.promise.resolve(false)
                return
            }
            val bytes = reactApplicationContext.contentResolver.openInputStream(uri)
                ?.use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(4096)
                    var total = 0
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        total += count
                        // The cap is checked before each write. With full 4096-byte reads, a
                        // 20,000-byte file passes four reads (16,384) and fails on the fifth, when
                        // the total reaches 20,000.
                        require(total <= KhmdOfflineRecoveryPackage.MAX_BYTES) { "恢复包大小无效" }
                        output.write(buffer, 0, count)
                    }
                    output.toByteArray()
                }
                ?: throw IllegalArgumentException("无法读取恢复包")
            // The raw file bytes are zeroed once open returns or throws.
            val material = try {
                KhmdOfflineRecoveryPackage.open(bytes, pending.password)
            } finally {
                bytes.fill(0)
            }
            // The recovered vault key is zeroed after activation whether it succeeds or throws.
            try {
                activateImportedRecovery(material)
            } finally {
                material.vaultKey.fill(0)
            }
            pending.promise.resolve(true)
        } catch (error: Throwable) {
            pending.promise.reject("SYNC_RECOVERY_IMPORT_FAILED", error.message, error)
        }
    }

    private fun finishPairingScan(resultCode: Int) {
        // Validates the photo, decodes a QR code with ZXing, and checks the payload against the
        // service's view of that pairing before storing it as pendingPairingApproval. Cancel
        // resolves null. The photo file is deleted in every case.
        val pending = pendingPairingScan ?: return
        pendingPairingScan = null
        try {
            if (resultCode == Activity.RESULT_OK) {
                // The file must be 1 to 26,214,400 bytes; an empty file means the camera wrote
                // nothing.
                require(pending.file.length() in 1L..26_214_400L) { "二维码照片大小无效" }
                // The first decode reads only the dimensions, without allocating pixels.
                val bounds = BitmapFactory.Options().apply {
                    inJustDecodeBounds = true
                }
                BitmapFactory.decodeFile(pending.file.absolutePath, bounds)
                // Each side must be 80 to 8000 pixels, with at most 24,000,000 pixels in total.
                // For example, 6000x4000 passes and 8000x4000 fails.
                require(
                    bounds.outWidth in 80..8000 &&
                        bounds.outHeight in 80..8000 &&
                        bounds.outWidth.toLong() * bounds.outHeight <= 24_000_000L,
                ) { "二维码照片尺寸无效" }
                // Doubles sampleSize until the downsampled area is at most 4,000,000 pixels. For
                // 6000x4000: 24M at 1, 6M at 2 and 1.5M at 4, so sampleSize ends at 4.
                var sampleSize = 1
                while (
                    (bounds.outWidth / sampleSize).toLong() *
                    (bounds.outHeight / sampleSize) > 4_000_000L
                ) {
                    sampleSize *= 2
                }
                val bitmap = BitmapFactory.decodeFile(
                    pending.file.absolutePath,
                    BitmapFactory.Options().apply {
                        inSampleSize = sampleSize
                    },
                ) ?: throw IllegalArgumentException("没有读取到二维码照片")
                try {
                    // Pixels are copied out as ARGB ints, the form that RGBLuminanceSource takes.
                    val pixels = IntArray(bitmap.width * bitmap.height)
                    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
                    // Decoding is limited to QR codes with TRY_HARDER. When no code is found,
                    // decode throws and the promise rejects.
                    val result = QRCodeReader().decode(
                        BinaryBitmap(
                            HybridBinarizer(
                                RGBLuminanceSource(bitmap.width, bitmap.height, pixels),
                            ),
                        ),
                        mapOf(
                            DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
                            DecodeHintType.TRY_HARDER to true,
                        ),
                    )
                    val payload = KhmdDevicePairing.decodePayload(result.text)
                    val inspection = KhmdAccountClient(reactApplicationContext).inspectDevicePairing(
                        pairingId = payload.pairingId,
                        secret = payload.secret,
                        manualCode = null,
                    )
                    // Rejects when the QR's vault id or public key differs from what the service
                    // reports for that pairing id.
                    require(
                        inspection.vaultId == payload.vaultId &&
                            inspection.requesterPublicKey.contentEquals(payload.requesterPublicKey),
                    ) { "二维码与服务端配对请求不一致" }
                    pendingPairingApproval = PairingApproval(
                        inspection = inspection,
                        secret = payload.secret,
                        manualCode = null,
                    )
                    pending.promise.resolve(pairingInspectionMap(inspection))
                } finally {
                    // The bitmap is recycled whether decoding and inspection succeed or not.
                    bitmap.recycle()
                }
            } else {
                pending.promise.resolve(null)
            }
        } catch (error: Throwable) {
            pending.promise.reject("SYNC_PAIRING_SCAN_FAILED", error.message, error)
        } finally {
            pending.file.delete()
        }
    }

    /**
     * Encodes the pairing payload as a 720x720 QR image with error correction level M and a margin
     * of 4. It writes the image as a PNG in the cache folder and returns a FileProvider content
     * URI string.
     */
    private fun createPairingQr(pending: KhmdPendingDevicePairing): String {
        val text = KhmdDevicePairing.encodePayload(
            KhmdPairingPayload(
                pairingId = pending.pairingId,
                secret = pending.secret,
                vaultId = pending.vaultId,
                requesterPublicKey = pending.requesterPublicKey,
            ),
        )
        val hints = mapOf(
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.MARGIN to 4,
        )
        val matrix = QRCodeWriter().encode(
            text,
            BarcodeFormat.QR_CODE,
            720,
            720,
            hints,
        )
        val bitmap = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
        // Fills the bitmap pixel by pixel: set matrix cells become the dark color and all others
        // white.
        for (y in 0 until matrix.height) {
            for (x in 0 until matrix.width) {
                bitmap.setPixel(x, y, if (matrix.get(x, y)) Color.rgb(14, 34, 47) else Color.WHITE)
            }
        }
        val directory = File(reactApplicationContext.cacheDir, "khmd-pairing").apply {
            mkdirs()
        }
        // Named by pairing id, so regenerating the QR for a reused request overwrites the same
        // file.
        val file = File(directory, "request-${pending.pairingId}.png")
        file.outputStream().use { output ->
            check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) { "无法生成配对二维码" }
        }
        bitmap.recycle()
        return FileProvider.getUriForFile(
            reactApplicationContext,
            "${reactApplicationContext.packageName}.fileprovider",
            file,
        ).toString()
    }

    /**
     * The same fingerprint function is applied to the same requester key in pairingInspectionMap.
     * The new and approving devices therefore show matching values for one request.
     */
    private fun pairingStartMap(pending: KhmdPendingDevicePairing, qrUri: String): WritableMap =
        Arguments.createMap().apply {
            putString("pairingId", pending.pairingId)
            putString("manualCode", pending.manualCode)
            putString("qrUri", qrUri)
            putString(
                "fingerprint",
                KhmdDevicePairing.fingerprint(pending.requesterPublicKey),
            )
            putDouble("expiresAt", pending.expiresAt.toDouble())
        }

    private fun pairingInspectionMap(inspection: KhmdPairingInspection): WritableMap =
        Arguments.createMap().apply {
            putString("pairingId", inspection.pairingId)
            putString("deviceName", inspection.requesterDeviceName)
            putString(
                "fingerprint",
                KhmdDevicePairing.fingerprint(inspection.requesterPublicKey),
            )
            putDouble("expiresAt", inspection.expiresAt.toDouble())
        }

    /**
     * Runs KhmdOfflineRecoveryPolicy against the session account, any pending recovery and any
     * connected vault. When validate returns false it returns without changes, and
     * finishRecoveryImport still resolves true.
     */
    private fun activateImportedRecovery(material: KhmdOfflineRecoveryMaterial) {
        val secrets = KhmdSyncSecrets(reactApplicationContext)
        val session = secrets.loadSession() ?: error("账号登录已失效")
        val pendingRecovery = secrets.loadPendingRecovery()
        val current = secrets.load()
        if (!KhmdOfflineRecoveryPolicy.validate(
                accountId = session.accountId,
                pendingVaultId = pendingRecovery?.vaultId,
                currentVaultId = current?.vaultId,
                currentVaultKey = current?.vaultKey,
                material = material,
            )
        ) {
            return
        }
        activateRecoveredVault(material.vaultId, material.vaultKey)
    }

    /**
     * Installs a vault id and key on this device. It checks them against any pending recovery and
     * connected vault, stores the vault and session, forces a relay token refresh, and resets the
     * sync cursor. It then clears recovery state and queues a run. Used by both pairing and
     * import.
     */
    private fun activateRecoveredVault(vaultId: String, vaultKey: ByteArray) {
        val secrets = KhmdSyncSecrets(reactApplicationContext)
        val session = secrets.loadSession() ?: error("账号登录已失效")
        val expectedVaultId = secrets.loadPendingRecovery()?.vaultId
        // Ids compare case-insensitively. With no pending recovery, any vault id is accepted.
        require(
            expectedVaultId == null || expectedVaultId.equals(vaultId, ignoreCase = true),
        ) { "恢复的保险库与账号指定保险库不一致" }
        val current = secrets.load()
        // Re-activating the same vault with the same key is allowed; a different vault or key is
        // refused.
        require(
            current == null ||
                (current.vaultId.equals(vaultId, ignoreCase = true) &&
                    current.vaultKey.contentEquals(vaultKey)),
        ) { "当前设备已连接其他保险库" }
        val material = KhmdVaultMaterial(session.accountId, vaultId, vaultKey)
        secrets.storeVault(material)
        secrets.storeSession(session.copy(vaultId = vaultId))
        try {
            // The material is read back from storage, so the relay token is requested with exactly
            // what was persisted.
            val verifiedMaterial = secrets.load() ?: error("恢复包写入失败")
            KhmdAccountClient(reactApplicationContext).ensureRelayToken(
                verifiedMaterial,
                force = true,
            )
            // Uses the same begin, commit-at-0 and complete sequence as recoverVault, with the
            // database closed in finally.
            val database = KhmdDatabase(reactApplicationContext)
            try {
                database.ensureReady()
                database.beginSyncVaultSwitch()
                database.commitSyncCursor(vaultId, 0L, System.currentTimeMillis())
                database.completeSyncVaultSwitch(vaultId, System.currentTimeMillis())
            } finally {
                database.close()
            }
            secrets.clearPendingRecovery()
            KhmdRecoveryAttemptGuard(reactApplicationContext).clear(vaultId)
            KhmdSyncScheduler.enqueue(reactApplicationContext, expedited = true)
        } catch (error: Throwable) {
            // Drop the tokens and vault binding so a half-activated session is not reused.
            val latest = secrets.loadSession()
            secrets.storeSession(
                (latest ?: session).copy(
                    accessToken = "",
                    refreshToken = "",
                    accessExpiresAt = 0L,
                    vaultId = null,
                ),
            )
            // Rethrown after the session reset, so callers still reject with the original error.
            throw error
        }
    }

    /**
     * Initializers run in declaration order, and activityListener is declared above, so it is
     * already built when registered here.
     */
    init {
        reactContext.addActivityEventListener(activityListener)
    }

    /**
     * Holds the package bytes until the save picker returns. They are zeroed by
     * finishRecoveryExport, or by the export catch if the launch fails.
     */
    private data class PendingRecoveryExport(
        val bytes: ByteArray,
        val promise: Promise,
    )

    /**
     * Holds the password between picking the file and opening the package.
     */
    private data class PendingRecoveryImport(
        val password: String,
        val promise: Promise,
    )

    private data class PendingPairingScan(
        val file: File,
        val promise: Promise,
    )

    /**
     * On the QR path secret is set and manualCode is null; on the typed path it is the reverse.
     */
    private data class PairingApproval(
        val inspection: KhmdPairingInspection,
        val secret: String?,
        val manualCode: String?,
    )

    /**
     * Each field pairs one outstanding activity with its promise. At most one of each kind exists,
     * and an export and an import exclude each other.
     */
    private var pendingRecoveryExport: PendingRecoveryExport? = null
    private var pendingRecoveryImport: PendingRecoveryImport? = null
    private var pendingPairingScan: PendingPairingScan? = null
    /**
     * Kept until an approval succeeds; each new inspection or scan replaces it.
     */
    private var pendingPairingApproval: PairingApproval? = null

    companion object {
        /**
         * Request codes tell onActivityResult which finish method handles a result.
         */
        private const val EXPORT_RECOVERY_REQUEST = 4201
        private const val IMPORT_RECOVERY_REQUEST = 4202
        private const val PAIRING_SCAN_REQUEST = 4203
        /**
         * After 4 minutes without a heartbeat, status treats a run as stale.
         */
        private const val RUNNING_HEARTBEAT_TIMEOUT_MS = 4 * 60 * 1000L
        /**
         * 10 minutes after continuing_since, status treats continuation as stale.
         */
        private const val CONTINUATION_TIMEOUT_MS = 10 * 60 * 1000L
        /**
         * Accepts canonical UUID text of versions 1 to 8 with the RFC 4122 variant, in either
         * letter case.
         */
        private val UUID_PATTERN = Regex(
            "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[1-8][0-9a-fA-F]{3}-[89abAB][0-9a-fA-F]{3}-[0-9a-fA-F]{12}$",
        )
    }
}
