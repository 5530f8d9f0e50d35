/*
 * Keeps the SQLite index behind the markdown workspace: document metadata, local revision
 * snapshots, a per-object sync queue, per-vault cursors, conflicts, assets and logical folders.
 * Construction first copies an older database file aside, and ensureReady then opens and upgrades
 * it, restoring that copy if the integrity check fails. Local edits go through recordLocalChange,
 * recordAssetPut or recordAssetDelete, which raise local_revision and add or merge a queued
 * operation. The sync loop takes nextReadySyncOperation, claims it with markSyncStarted and ends
 * it with markSyncSucceeded, markSyncRetry or markSyncBlocked. Several methods return the snapshot
 * file names they leave unreferenced, so the caller can delete those files.
 */
package com.dorsania.khmarkdown

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File
import java.util.UUID

internal class KhmdDatabase(
    private val appContext: Context,
    private val databaseName: String = DATABASE_NAME,
) : SQLiteOpenHelper(appContext, databaseName, null, DATABASE_VERSION) {

    /**
     * Runs during construction, before any connection is opened, so the copy reflects the file as
     * it was before onUpgrade touches it.
     */
    private val migrationBackup: File? = prepareMigrationBackup()

    init {
        // With write-ahead logging on, recent commits may sit in the -wal file, so backup and
        // restore handle the -wal and -shm files together with the main file.
        setWriteAheadLoggingEnabled(true)
    }

    override fun onCreate(database: SQLiteDatabase) {
        // A fresh install builds the full current schema directly, with no migration steps.
        createDocumentsTable(database)
        createRevisionTables(database)
        createMaintenanceTable(database)
        createSyncStateTables(database)
        createFoldersTable(database)
    }

    override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Refuses a starting version below 1 or a target above DATABASE_VERSION.
        if (oldVersion < 1 || newVersion > DATABASE_VERSION) {
            throw IllegalStateException("不支持的数据库升级：$oldVersion → $newVersion")
        }
        // The steps are cumulative: each block tests the starting version, so an upgrade from
        // version 1 runs every block below in order. For version 1, createRevisionTables makes the
        // revision and queue tables with all later columns. That is why the ALTER steps on those
        // tables only run from version 2 upward.
        if (oldVersion < 2) {
            database.execSQL("ALTER TABLE documents ADD COLUMN object_id TEXT")
            database.execSQL(
                "ALTER TABLE documents ADD COLUMN local_revision INTEGER NOT NULL DEFAULT 0",
            )
            database.execSQL("ALTER TABLE documents ADD COLUMN content_hash TEXT")
            database.execSQL(
                "ALTER TABLE documents ADD COLUMN remote_revision_id TEXT",
            )
            createRevisionTables(database)
        }
        // Only version 2 lacks is_explicit. Older databases get it from createRevisionTables
        // above, and newer ones already have it.
        if (oldVersion == 2) {
            database.execSQL(
                "ALTER TABLE local_revisions " +
                    "ADD COLUMN is_explicit INTEGER NOT NULL DEFAULT 0",
            )
        }
        if (oldVersion < 3) {
            createMaintenanceTable(database)
        }
        // Versions 2 and 3 have a sync_operations table without last_error.
        if (oldVersion in 2..3) {
            database.execSQL("ALTER TABLE sync_operations ADD COLUMN last_error TEXT")
        }
        // Below version 6 the sync state tables are created whole. A version-6 database only lacks
        // the branch columns on sync_conflicts.
        if (oldVersion < 6) {
            createSyncStateTables(database)
        } else if (oldVersion < 7) {
            database.execSQL(
                "ALTER TABLE sync_conflicts " +
                    "ADD COLUMN layout_version INTEGER NOT NULL DEFAULT 1",
            )
            database.execSQL("ALTER TABLE sync_conflicts ADD COLUMN local_backup_object_id TEXT")
            database.execSQL("ALTER TABLE sync_conflicts ADD COLUMN backup_revision_id TEXT")
            database.execSQL(
                "ALTER TABLE sync_conflicts " +
                    "ADD COLUMN backup_status TEXT NOT NULL DEFAULT 'none'",
            )
        }
        // A version-1 database already got these asset columns when sync_operations was created
        // above, so only 2 and later alter the table.
        if (oldVersion < 8) {
            if (oldVersion >= 2) {
                database.execSQL(
                    "ALTER TABLE sync_operations ADD COLUMN object_kind TEXT NOT NULL DEFAULT " +
                        "'document' CHECK(object_kind IN ('document','asset'))",
                )
                database.execSQL("ALTER TABLE sync_operations ADD COLUMN mime_type TEXT")
                database.execSQL("ALTER TABLE sync_operations ADD COLUMN direct_snapshot_file TEXT")
            }
            createSyncAssetsTable(database)
        }
        if (oldVersion < 9) {
            database.execSQL("ALTER TABLE documents ADD COLUMN logical_path TEXT")
        }
        if (oldVersion < 10) {
            createFoldersTable(database)
        }
    }

    /**
     * Plain CREATE TABLE is used here because this runs only from onCreate, unlike the IF NOT
     * EXISTS builders that migrations reuse.
     */
    private fun createDocumentsTable(database: SQLiteDatabase) {
        database.execSQL(
            """
            CREATE TABLE documents (
              file_name TEXT PRIMARY KEY NOT NULL,
              derived_title TEXT NOT NULL,
              title_override TEXT,
              updated_at INTEGER NOT NULL,
              size INTEGER NOT NULL,
              deleted_at INTEGER,
              object_id TEXT,
              local_revision INTEGER NOT NULL DEFAULT 0,
              content_hash TEXT,
              remote_revision_id TEXT,
              logical_path TEXT
            )
            """.trimIndent(),
        )
        // Serves list(): rows split by deleted_at, newest update first.
        database.execSQL(
            "CREATE INDEX documents_active_updated ON documents(deleted_at, updated_at DESC)",
        )
    }

    /**
     * Also called from onUpgrade, so every statement tolerates tables that already exist.
     */
    private fun createRevisionTables(database: SQLiteDatabase) {
        database.execSQL(
            """
            CREATE TABLE IF NOT EXISTS local_revisions (
              snapshot_id TEXT PRIMARY KEY NOT NULL,
              file_name TEXT NOT NULL,
              object_id TEXT NOT NULL,
              local_revision INTEGER NOT NULL,
              operation TEXT NOT NULL CHECK(operation IN ('put', 'delete')),
              content_hash TEXT,
              snapshot_file TEXT,
              created_at INTEGER NOT NULL,
              is_explicit INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent(),
        )
        // Lets trimRevisions walk one object's revisions newest first.
        database.execSQL(
            "CREATE INDEX IF NOT EXISTS local_revisions_document " +
                "ON local_revisions(object_id, local_revision DESC)",
        )
        // One row per pending upload or delete. markSyncStarted and markSyncRetry move it to
        // retry_wait, markSyncBlocked to blocked and retryBlockedSync back to queued, and
        // markSyncSucceeded deletes it.
        database.execSQL(
            """
            CREATE TABLE IF NOT EXISTS sync_operations (
              operation_id TEXT PRIMARY KEY NOT NULL,
              object_id TEXT NOT NULL,
              file_name TEXT NOT NULL,
              type TEXT NOT NULL CHECK(type IN ('put', 'delete')),
              base_revision_id TEXT,
              local_snapshot_id TEXT,
              local_revision INTEGER NOT NULL,
              content_hash TEXT,
              attempt_count INTEGER NOT NULL DEFAULT 0,
              next_attempt_at INTEGER NOT NULL,
              state TEXT NOT NULL CHECK(state IN ('queued', 'retry_wait', 'blocked')),
              last_error TEXT,
              created_at INTEGER NOT NULL,
              updated_at INTEGER NOT NULL
              ,object_kind TEXT NOT NULL DEFAULT 'document' CHECK(object_kind IN ('document','asset'))
              ,mime_type TEXT
              ,direct_snapshot_file TEXT
            )
            """.trimIndent(),
        )
        // Matches the readiness filter and order used by nextReadySyncOperation.
        database.execSQL(
            "CREATE INDEX IF NOT EXISTS sync_operations_ready " +
                "ON sync_operations(state, next_attempt_at, created_at)",
        )
        // Supports per-object lookups and the check for older operations in
        // nextReadySyncOperation.
        database.execSQL(
            "CREATE INDEX IF NOT EXISTS sync_operations_object " +
                "ON sync_operations(object_id, created_at)",
        )
    }

    private fun createMaintenanceTable(database: SQLiteDatabase) {
        // value holds the last run time per key, read by maintenanceDue and written by
        // markMaintenance.
        database.execSQL(
            """
            CREATE TABLE IF NOT EXISTS maintenance_state (
              key TEXT PRIMARY KEY NOT NULL,
              value INTEGER NOT NULL,
              updated_at INTEGER NOT NULL
            )
            """.trimIndent(),
        )
    }

    private fun createSyncStateTables(database: SQLiteDatabase) {
        // cursor is the per-vault position read by syncCursor and replaced by commitSyncCursor.
        database.execSQL(
            """
            CREATE TABLE IF NOT EXISTS sync_state (
              vault_id TEXT PRIMARY KEY NOT NULL,
              cursor INTEGER NOT NULL DEFAULT 0,
              updated_at INTEGER NOT NULL
            )
            """.trimIndent(),
        )
        // recordSyncConflict writes layout version 1 rows from the column defaults;
        // createBranchedSyncConflict writes version 2 rows with the backup fields filled.
        database.execSQL(
            """
            CREATE TABLE IF NOT EXISTS sync_conflicts (
              conflict_id TEXT PRIMARY KEY NOT NULL,
              object_id TEXT NOT NULL,
              local_file_name TEXT NOT NULL,
              remote_copy_file_name TEXT,
              remote_revision_id TEXT NOT NULL,
              kind TEXT NOT NULL,
              status TEXT NOT NULL DEFAULT 'open',
              created_at INTEGER NOT NULL,
              layout_version INTEGER NOT NULL DEFAULT 1,
              local_backup_object_id TEXT,
              backup_revision_id TEXT,
              backup_status TEXT NOT NULL DEFAULT 'none'
            )
            """.trimIndent(),
        )
        database.execSQL(
            "CREATE INDEX IF NOT EXISTS sync_conflicts_open " +
                "ON sync_conflicts(status, created_at DESC)",
        )
        // 同一对象可以积累多个不同远端版本；只阻止处理同一服务器版本的冲突重复入队。
        database.execSQL(
            "CREATE UNIQUE INDEX IF NOT EXISTS sync_conflicts_revision " +
                "ON sync_conflicts(object_id, remote_revision_id)",
        )
        // The CHECK admits only singleton_id 1, so at most one active vault row can exist.
        database.execSQL(
            """
            CREATE TABLE IF NOT EXISTS sync_workspace (
              singleton_id INTEGER PRIMARY KEY NOT NULL CHECK(singleton_id = 1),
              active_vault_id TEXT NOT NULL,
              updated_at INTEGER NOT NULL
            )
            """.trimIndent(),
        )
        createSyncAssetsTable(database)
    }

    private fun createSyncAssetsTable(database: SQLiteDatabase) {
        // Assets are keyed by path and object_id is unique, so each path maps to exactly one
        // object and back.
        database.execSQL(
            """
            CREATE TABLE IF NOT EXISTS sync_assets (
              path TEXT PRIMARY KEY NOT NULL,
              object_id TEXT UNIQUE NOT NULL,
              mime_type TEXT NOT NULL,
              byte_size INTEGER NOT NULL,
              content_hash TEXT,
              remote_revision_id TEXT,
              local_revision INTEGER NOT NULL DEFAULT 0,
              deleted_at INTEGER,
              updated_at INTEGER NOT NULL
            )
            """.trimIndent(),
        )
        database.execSQL(
            "CREATE INDEX IF NOT EXISTS sync_assets_active ON sync_assets(deleted_at, updated_at DESC)"
        )
    }

    private fun createFoldersTable(database: SQLiteDatabase) {
        // 文件夹只描述逻辑路径，不描述存储位置。
        database.execSQL(
            """
            CREATE TABLE IF NOT EXISTS workspace_folders (
              path TEXT PRIMARY KEY NOT NULL COLLATE NOCASE,
              created_at INTEGER NOT NULL,
              updated_at INTEGER NOT NULL
            )
            """.trimIndent(),
        )
    }

    /**
     * Returns null when there is no file yet, its version cannot be read, or it is already at
     * DATABASE_VERSION. Otherwise it copies the main, -wal and -shm files, whichever exist, into
     * database-backups/schema-<version>-<millis> along with a manifest.
     */
    private fun prepareMigrationBackup(): File? {
        val databaseFile = appContext.getDatabasePath(databaseName)
        if (!databaseFile.exists()) return null
        val version = runCatching {
            android.database.sqlite.SQLiteDatabase.openDatabase(
                databaseFile.absolutePath,
                null,
                android.database.sqlite.SQLiteDatabase.OPEN_READONLY,
            ).use { it.version }
        }.getOrNull() ?: return null
        if (version >= DATABASE_VERSION) return null

        val backupRoot = File(appContext.filesDir, "database-backups").apply { mkdirs() }
        val target = File(backupRoot, "schema-$version-${System.currentTimeMillis()}")
        // Construction fails if the directory already exists or cannot be made, so an upgrade does
        // not go ahead here without its copy.
        if (!target.mkdirs()) throw IllegalStateException("无法创建数据库迁移备份目录")
        listOf(databaseFile, File("${databaseFile.path}-wal"), File("${databaseFile.path}-shm"))
            .filter { it.exists() }
            .forEach { it.copyTo(File(target, it.name), overwrite = true) }
        File(target, "manifest.txt").writeText(
            "database=$databaseName\nschema=$version\ncreatedAt=${System.currentTimeMillis()}\n",
        )
        // Keeps the BACKUP_RETENTION newest directories by modification time, counting the one
        // just made. With three directories present, the oldest is deleted.
        backupRoot.listFiles { file -> file.isDirectory }
            .orEmpty()
            .sortedByDescending { it.lastModified() }
            .drop(BACKUP_RETENTION)
            .forEach(File::deleteRecursively)
        return target
    }

    /**
     * Reading writableDatabase opens the file and runs onCreate or onUpgrade. quick_check must
     * then return exactly ok; an empty result also counts as failure.
     */
    fun ensureReady() {
        val failure = runCatching {
            writableDatabase.rawQuery("PRAGMA quick_check", null).use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else ""
            }.let { result ->
                if (result != "ok") {
                    throw IllegalStateException("数据库完整性检查失败：$result")
                }
            }
        }.exceptionOrNull() ?: return
        // Closed before the restore, so no open connection holds the files being replaced.
        close()
        // Only a backup taken by this instance is restored. Without one, the original failure is
        // rethrown unchanged.
        migrationBackup?.let { backup ->
            restoreBackup(backup)
            throw IllegalStateException("数据库升级失败，已恢复升级前备份，请重新打开应用", failure)
        }
        throw failure
    }

    /**
     * The current side files are removed before copying, so a leftover -wal is not applied to the
     * restored main file. Copied files keep their names, which already match databaseName.
     */
    private fun restoreBackup(backup: File) {
        val databaseFile = appContext.getDatabasePath(databaseName)
        listOf(databaseFile, File("${databaseFile.path}-wal"), File("${databaseFile.path}-shm"))
            .forEach(File::delete)
        backup.listFiles { file -> file.isFile && file.name != "manifest.txt" }
            .orEmpty()
            .forEach { it.copyTo(File(databaseFile.parentFile, it.name), overwrite = true) }
    }

    /**
     * Makes the index match a full scan in one transaction. Each record is upserted, keeping the
     * sync fields of existing rows, and any stored row whose file_name is not among the records is
     * deleted. An empty list deletes every document row.
     */
    fun reconcile(records: List<IndexedDocument>) {
        val database = writableDatabase
        database.beginTransaction()
        try {
            // Collected before the upserts, so the scan below can tell which stored rows were not
            // found this time.
            val discovered = records.map { it.fileName }.toSet()
            records.forEach { upsert(database, it) }
            database.query("documents", arrayOf("file_name"), null, null, null, null, null)
                .use { cursor ->
                    buildList {
                        while (cursor.moveToNext()) {
                            val fileName = cursor.getString(0)
                            if (fileName !in discovered) add(fileName)
                        }
                    }.forEach { database.delete("documents", "file_name = ?", arrayOf(it)) }
                }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Returns the stored row, which can differ from record because an existing row keeps its sync
     * fields.
     */
    fun upsert(record: IndexedDocument): IndexedDocument {
        upsert(writableDatabase, record)
        return find(record.fileName) ?: record
    }

    /**
     * A new row takes every field. An existing row only has derived_title, updated_at, size and
     * deleted_at refreshed, and gets object_id filled in if it was null.
     */
    private fun upsert(database: SQLiteDatabase, record: IndexedDocument) {
        val values = valuesFor(record).apply {
            put("title_override", record.titleOverride)
            put("object_id", record.objectId)
            put("local_revision", record.localRevision)
            put("content_hash", record.contentHash)
            put("remote_revision_id", record.remoteRevisionId)
            put("logical_path", record.logicalPath)
        }
        val inserted = database.insertWithOnConflict(
            "documents",
            null,
            values,
            SQLiteDatabase.CONFLICT_IGNORE,
        )
        // 迁移或重新发现的文件名在存储层必须持有稳定对象 ID；随后仍保护已有修订，
        // 避免一次目录扫描覆盖已确认的本地或远端进度。
        if (inserted == -1L) {
            database.update(
                "documents",
                valuesFor(record),
                "file_name = ?",
                arrayOf(record.fileName),
            )
            // COALESCE only fills a missing id, so a stored object_id is never replaced by the
            // scanned one.
            database.execSQL(
                "UPDATE documents SET object_id = COALESCE(object_id, ?) " +
                    "WHERE file_name = ?",
                arrayOf(record.objectId, record.fileName),
            )
        }
    }

    /**
     * Only these five columns are overwritten on an existing row by upsert.
     */
    private fun valuesFor(record: IndexedDocument) = ContentValues().apply {
        put("file_name", record.fileName)
        put("derived_title", record.derivedTitle)
        put("updated_at", record.updatedAt)
        put("size", record.size)
        record.deletedAt?.let { put("deleted_at", it) } ?: putNull("deleted_at")
    }

    /**
     * In one transaction: raises local_revision, logs a snapshot row, merges into or adds a queued
     * operation, then trims history. Fails if the file is not indexed or the snapshot id already
     * exists.
     */
    fun recordLocalChange(
        fileName: String,
        operation: String,
        contentHash: String?,
        snapshotId: String,
        snapshotFile: String?,
        createdAt: Long,
    ): LocalChangeResult {
        require(operation == "put" || operation == "delete") { "非法本地修订类型" }
        val database = writableDatabase
        val prunedFiles = mutableListOf<String>()
        database.beginTransaction()
        try {
            // Read through the same writable connection, so the revision number is taken inside
            // the transaction.
            val record = find(database, fileName)
                ?: throw IllegalStateException("文档索引不存在")
            // Example: a document at local revision 4 gets 5 in documents, in local_revisions and
            // on the operation.
            val revision = record.localRevision + 1
            database.update(
                "documents",
                ContentValues().apply {
                    put("object_id", record.objectId)
                    put("local_revision", revision)
                    if (contentHash == null) putNull("content_hash") else put("content_hash", contentHash)
                },
                "file_name = ?",
                arrayOf(fileName),
            )
            database.insertOrThrow(
                "local_revisions",
                null,
                ContentValues().apply {
                    put("snapshot_id", snapshotId)
                    put("file_name", fileName)
                    put("object_id", record.objectId)
                    put("local_revision", revision)
                    put("operation", operation)
                    if (contentHash == null) putNull("content_hash") else put("content_hash", contentHash)
                    if (snapshotFile == null) putNull("snapshot_file") else put("snapshot_file", snapshotFile)
                    put("created_at", createdAt)
                },
            )
            // 只合并尚未开始发送的最新排队操作。
            val queued = database.query(
                "sync_operations",
                arrayOf("operation_id"),
                "object_id = ? AND state = 'queued' AND attempt_count = 0",
                arrayOf(record.objectId),
                null,
                null,
                "created_at DESC",
                "1",
            ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
            val operationValues = ContentValues().apply {
                put("object_id", record.objectId)
                put("file_name", fileName)
                put("type", operation)
                // The operation is based on the last confirmed remote revision, or on none for an
                // object that was never uploaded.
                if (record.remoteRevisionId == null) putNull("base_revision_id")
                else put("base_revision_id", record.remoteRevisionId)
                // A delete carries no snapshot; a put points at the snapshot row just inserted.
                if (operation == "put") put("local_snapshot_id", snapshotId) else putNull("local_snapshot_id")
                put("local_revision", revision)
                if (contentHash == null) putNull("content_hash") else put("content_hash", contentHash)
                put("attempt_count", 0)
                put("next_attempt_at", createdAt)
                put("state", "queued")
                put("updated_at", createdAt)
            }
            // Merging keeps the old operation_id and created_at, so the object's place in the
            // queue does not change.
            if (queued == null) {
                operationValues.put("operation_id", UUID.randomUUID().toString())
                operationValues.put("created_at", createdAt)
                database.insertOrThrow("sync_operations", null, operationValues)
            } else {
                database.update(
                    "sync_operations",
                    operationValues,
                    "operation_id = ?",
                    arrayOf(queued),
                )
            }
            // The names returned belong to snapshot rows deleted here; removing those files is
            // left to the caller.
            prunedFiles += trimRevisions(database, record.objectId)
            database.setTransactionSuccessful()
            return LocalChangeResult(revision, prunedFiles)
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Example: with 2 distinct snapshots held by this object's operations, retain is 8, so of 12
     * unreferenced revisions the 4 oldest are deleted. With 10 or more held, retain is 0 and every
     * unreferenced revision goes.
     */
    private fun trimRevisions(database: SQLiteDatabase, objectId: String): List<String> {
        // 待同步操作仍引用的快照占用保留名额，其余历史只保留剩下的条数。
        val pending = database.rawQuery(
            "SELECT COUNT(DISTINCT local_snapshot_id) FROM sync_operations " +
                "WHERE object_id = ? AND local_snapshot_id IS NOT NULL",
            arrayOf(objectId),
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else 0 }
        val retain = (REVISION_RETENTION - pending).coerceAtLeast(0)
        val deleted = mutableListOf<Pair<String, String?>>()
        // COALESCE keeps NULL snapshot ids out of the NOT IN list, because a single NULL there
        // would make the test match no rows. LIMIT -1 means no limit, so OFFSET alone skips the
        // newest retain rows.
        database.rawQuery(
            """
            SELECT snapshot_id, snapshot_file
            FROM local_revisions
            WHERE object_id = ?
              AND snapshot_id NOT IN (
                SELECT COALESCE(local_snapshot_id, '') FROM sync_operations
              )
            ORDER BY local_revision DESC
            LIMIT -1 OFFSET ?
            """.trimIndent(),
            arrayOf(objectId, retain.toString()),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                deleted += cursor.getString(0) to cursor.nullableString(1)
            }
        }
        deleted.forEach { (snapshotId, _) ->
            database.delete("local_revisions", "snapshot_id = ?", arrayOf(snapshotId))
        }
        // Only non-null snapshot file names are returned.
        return deleted.mapNotNull { it.second }
    }

    /**
     * Snapshot files still named by any revision row, across all objects.
     */
    fun referencedSnapshotFiles(): Set<String> =
        readableDatabase.query(
            "local_revisions",
            arrayOf("snapshot_file"),
            "snapshot_file IS NOT NULL",
            null,
            null,
            null,
            null,
        ).use { cursor -> buildSet { while (cursor.moveToNext()) add(cursor.getString(0)) } }

    /**
     * Only asset operations carry direct snapshot files; document snapshots are listed by
     * referencedSnapshotFiles.
     */
    fun referencedAssetSnapshotFiles(): Set<String> =
        readableDatabase.query(
            "sync_operations",
            arrayOf("direct_snapshot_file"),
            "object_kind = 'asset' AND direct_snapshot_file IS NOT NULL",
            null,
            null,
            null,
            null,
        ).use { cursor -> buildSet { while (cursor.moveToNext()) add(cursor.getString(0)) } }

    /**
     * Returns the oldest due operation whose object has no older operation in any state. Each
     * object's operations therefore run one at a time in creation order, and a blocked one holds
     * back later ones for the same object. Ties on created_at fall back to operation_id. Example:
     * with A1 blocked, A2 queued and B1 queued, B1 is returned. The snapshot file is the direct
     * file for assets and the linked revision's file otherwise.
     */
    fun nextReadySyncOperation(now: Long): SyncOperation? {
        return readableDatabase.rawQuery(
            """
            SELECT o.operation_id, o.object_id, o.file_name, o.type,
                   o.base_revision_id, o.local_snapshot_id, o.local_revision,
                   o.content_hash, COALESCE(o.direct_snapshot_file, r.snapshot_file),
                   o.attempt_count, o.object_kind, o.mime_type
            FROM sync_operations o
            LEFT JOIN local_revisions r ON r.snapshot_id = o.local_snapshot_id
            WHERE o.state IN ('queued', 'retry_wait')
              AND o.next_attempt_at <= ?
              AND NOT EXISTS (
                SELECT 1 FROM sync_operations older
                WHERE older.object_id = o.object_id
                  AND (older.created_at < o.created_at OR
                       (older.created_at = o.created_at AND older.operation_id < o.operation_id))
              )
            ORDER BY o.created_at, o.operation_id
            LIMIT 1
            """.trimIndent(),
            arrayOf(now.toString()),
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            SyncOperation(
                cursor.getString(0),
                cursor.getString(1),
                cursor.getString(2),
                cursor.getString(3),
                cursor.nullableString(4),
                cursor.nullableString(5),
                cursor.getLong(6),
                cursor.nullableString(7),
                cursor.nullableString(8),
                cursor.getInt(9),
                cursor.getString(10),
                cursor.nullableString(11),
            )
        }
    }

    /**
     * States absent from the GROUP BY result count as 0.
     */
    fun syncQueueSummary(): SyncQueueSummary {
        val counts = mutableMapOf<String, Int>()
        readableDatabase.rawQuery(
            "SELECT state, COUNT(*) FROM sync_operations GROUP BY state",
            null,
        ).use { cursor ->
            while (cursor.moveToNext()) counts[cursor.getString(0)] = cursor.getInt(1)
        }
        // total is the sum of all three states, so it counts every operation. The latest error
        // is read only when at least one operation exists, and can come from any of them.
        val total = counts["queued"].orZero() + counts["retry_wait"].orZero() + counts["blocked"].orZero()
        val latest = if (total == 0) null else readableDatabase.rawQuery(
            "SELECT last_error FROM sync_operations WHERE last_error IS NOT NULL " +
                "ORDER BY updated_at DESC LIMIT 1",
            null,
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        // Only open conflicts are counted.
        val conflicts = readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM sync_conflicts WHERE status = 'open'",
            null,
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else 0 }
        return SyncQueueSummary(
            queued = counts["queued"].orZero(),
            retrying = counts["retry_wait"].orZero(),
            blocked = counts["blocked"].orZero(),
            lastError = latest,
            conflicts = conflicts,
        )
    }

    private fun Int?.orZero(): Int = this ?: 0

    /**
     * Returns 0 when the vault has no stored cursor.
     */
    fun syncCursor(vaultId: String): Long =
        readableDatabase.query(
            "sync_state",
            arrayOf("cursor"),
            "vault_id = ?",
            arrayOf(vaultId),
            null,
            null,
            null,
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else 0L }

    /**
     * Returns null before any vault is set, and between beginSyncVaultSwitch and
     * completeSyncVaultSwitch.
     */
    fun activeSyncVault(): String? =
        readableDatabase.query(
            "sync_workspace",
            arrayOf("active_vault_id"),
            "singleton_id = 1",
            null,
            null,
            null,
            null,
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }

    /**
     * In one transaction, drops the active vault, every document and asset operation, and all
     * remote revision ids, so nothing stays based on the old vault's revisions. Cursors in
     * sync_state are not touched. completeSyncVaultSwitch must follow to record the new vault.
     */
    fun beginSyncVaultSwitch() {
        val database = writableDatabase
        database.beginTransaction()
        try {
            database.delete("sync_workspace", "singleton_id = 1", null)
            database.delete("sync_operations", null, null)
            database.execSQL("UPDATE documents SET remote_revision_id = NULL")
            database.execSQL("UPDATE sync_assets SET remote_revision_id = NULL")
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Replaces the single workspace row.
     */
    fun completeSyncVaultSwitch(vaultId: String, now: Long) {
        writableDatabase.insertWithOnConflict(
            "sync_workspace",
            null,
            ContentValues().apply {
                put("singleton_id", 1)
                put("active_vault_id", vaultId)
                put("updated_at", now)
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    /**
     * Replaces the vault's cursor row outright, so a lower value also overwrites a higher one.
     */
    fun commitSyncCursor(vaultId: String, cursor: Long, now: Long) {
        writableDatabase.insertWithOnConflict(
            "sync_state",
            null,
            ContentValues().apply {
                put("vault_id", vaultId)
                put("cursor", cursor)
                put("updated_at", now)
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    /**
     * Matches the stored object_id column and returns at most one row.
     */
    fun findByObjectId(objectId: String): IndexedDocument? =
        readableDatabase.query(
            "documents",
            null,
            "object_id = ?",
            arrayOf(objectId),
            null,
            null,
            null,
            "1",
        ).use { cursor -> if (cursor.moveToFirst()) cursor.read() else null }

    fun findAsset(path: String): SyncAsset? =
        readableDatabase.query("sync_assets", null, "path = ?", arrayOf(path), null, null, null, "1")
            .use { cursor -> if (cursor.moveToFirst()) cursor.readAsset() else null }

    /**
     * Sorted by path ignoring case. Pass false to include tombstoned assets.
     */
    fun listAssets(activeOnly: Boolean = true): List<SyncAsset> =
        readableDatabase.query(
            "sync_assets",
            null,
            if (activeOnly) "deleted_at IS NULL" else null,
            null, null, null, "path COLLATE NOCASE",
        ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.readAsset()) } }

    fun findAssetByObjectId(objectId: String): SyncAsset? =
        readableDatabase.query("sync_assets", null, "object_id = ?", arrayOf(objectId), null, null, null, "1")
            .use { cursor -> if (cursor.moveToFirst()) cursor.readAsset() else null }

    /**
     * Includes deleted assets, sorted by plain path order.
     */
    fun listSyncAssets(): List<SyncAsset> =
        readableDatabase.query("sync_assets", null, null, null, null, null, "path")
            .use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.readAsset()) } }

    /**
     * Keeps the object id of an asset already at this path, or mints a new one. It then replaces
     * the row with local_revision + 1, deleted_at cleared and the remote revision kept. The
     * operation is merged as in recordLocalChange; if the merged operation pointed at a different
     * snapshot file, that name is returned as no longer referenced. Example: local_revision 2
     * becomes 3 on both the row and the operation.
     */
    fun recordAssetPut(
        path: String,
        mimeType: String,
        byteSize: Long,
        contentHash: String,
        snapshotFile: String,
        now: Long,
    ): List<String> {
        val database = writableDatabase
        val orphaned = mutableListOf<String>()
        database.beginTransaction()
        try {
            val current = findAsset(path)
            val objectId = current?.objectId ?: UUID.randomUUID().toString()
            database.insertWithOnConflict(
                "sync_assets",
                null,
                ContentValues().apply {
                    put("path", path)
                    put("object_id", objectId)
                    put("mime_type", mimeType)
                    put("byte_size", byteSize)
                    put("content_hash", contentHash)
                    if (current?.remoteRevisionId == null) putNull("remote_revision_id") else put("remote_revision_id", current.remoteRevisionId)
                    put("local_revision", (current?.localRevision ?: 0) + 1)
                    putNull("deleted_at")
                    put("updated_at", now)
                },
                SQLiteDatabase.CONFLICT_REPLACE,
            )
            val queued = database.query(
                "sync_operations",
                arrayOf("operation_id", "direct_snapshot_file"),
                "object_id = ? AND object_kind = 'asset' AND state = 'queued' " +
                    "AND attempt_count = 0",
                arrayOf(objectId),
                null,
                null,
                "created_at DESC",
                "1",
            ).use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) to cursor.nullableString(1) else null
            }
            val values = ContentValues().apply {
                put("object_id", objectId)
                put("file_name", path)
                put("type", "put")
                if (current?.remoteRevisionId == null) putNull("base_revision_id")
                else put("base_revision_id", current.remoteRevisionId)
                putNull("local_snapshot_id")
                put("local_revision", (current?.localRevision ?: 0) + 1)
                put("content_hash", contentHash)
                put("attempt_count", 0)
                put("next_attempt_at", now)
                put("state", "queued")
                // Clears last_error, so a merged operation does not keep an old message.
                putNull("last_error")
                put("updated_at", now)
                put("object_kind", "asset")
                put("mime_type", mimeType)
                put("direct_snapshot_file", snapshotFile)
            }
            if (queued == null) {
                values.put("operation_id", UUID.randomUUID().toString())
                values.put("created_at", now)
                database.insertOrThrow("sync_operations", null, values)
            } else {
                queued.second?.takeIf { it != snapshotFile }?.let(orphaned::add)
                database.update("sync_operations", values, "operation_id = ?", arrayOf(queued.first))
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        return orphaned
    }

    /**
     * An unknown path returns an empty list. Every asset operation for the object is dropped and
     * its snapshot files returned. An asset never uploaded is then deleted outright; one with a
     * remote revision gets a queued delete based on that revision and a tombstone with
     * local_revision + 1.
     */
    fun recordAssetDelete(path: String, now: Long): List<String> {
        val current = findAsset(path) ?: return emptyList()
        val database = writableDatabase
        val orphaned = mutableListOf<String>()
        database.beginTransaction()
        try {
            database.query(
                "sync_operations",
                arrayOf("direct_snapshot_file"),
                "object_id = ? AND object_kind = 'asset'",
                arrayOf(current.objectId),
                null,
                null,
                null,
            ).use { cursor ->
                while (cursor.moveToNext()) cursor.nullableString(0)?.let(orphaned::add)
            }
            database.delete("sync_operations", "object_id = ?", arrayOf(current.objectId))
            if (current.remoteRevisionId == null) {
                database.delete("sync_assets", "object_id = ?", arrayOf(current.objectId))
            } else {
                database.insertOrThrow(
                    "sync_operations",
                    null,
                    ContentValues().apply {
                        put("operation_id", UUID.randomUUID().toString())
                        put("object_id", current.objectId)
                        put("file_name", path)
                        put("type", "delete")
                        put("base_revision_id", current.remoteRevisionId)
                        putNull("local_snapshot_id")
                        put("local_revision", current.localRevision + 1)
                        putNull("content_hash")
                        put("attempt_count", 0)
                        put("next_attempt_at", now)
                        put("state", "queued")
                        putNull("last_error")
                        put("created_at", now)
                        put("updated_at", now)
                        put("object_kind", "asset")
                        put("mime_type", current.mimeType)
                        putNull("direct_snapshot_file")
                    },
                )
                database.update(
                    "sync_assets",
                    ContentValues().apply {
                        put("deleted_at", now)
                        put("updated_at", now)
                        put("local_revision", current.localRevision + 1)
                    },
                    "object_id = ?",
                    arrayOf(current.objectId),
                )
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        return orphaned
    }

    /**
     * Replaces the row for this path with the server's version and resets local_revision to 0.
     * Queued operations are left alone.
     */
    fun applyRemoteAssetPut(
        path: String,
        objectId: String,
        mimeType: String,
        byteSize: Long,
        contentHash: String,
        revisionId: String,
        now: Long,
    ) {
        writableDatabase.insertWithOnConflict(
            "sync_assets",
            null,
            ContentValues().apply {
                put("path", path)
                put("object_id", objectId)
                put("mime_type", mimeType)
                put("byte_size", byteSize)
                put("content_hash", contentHash)
                put("remote_revision_id", revisionId)
                put("local_revision", 0L)
                putNull("deleted_at")
                put("updated_at", now)
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    /**
     * Tombstones the asset by object id; nothing changes if the object is unknown.
     */
    fun applyRemoteAssetDelete(objectId: String, revisionId: String, now: Long) {
        writableDatabase.update(
            "sync_assets",
            ContentValues().apply {
                put("remote_revision_id", revisionId)
                put("deleted_at", now)
                put("updated_at", now)
            },
            "object_id = ?",
            arrayOf(objectId),
        )
    }

    /**
     * Operations in any state count, blocked ones included.
     */
    fun hasPendingSync(objectId: String): Boolean =
        readableDatabase.rawQuery(
            "SELECT 1 FROM sync_operations WHERE object_id = ? LIMIT 1",
            arrayOf(objectId),
        ).use { cursor -> cursor.moveToFirst() }

    /**
     * Only asset operations carry direct snapshot files, so document operations add nothing to the
     * list, and their revision rows stay.
     */
    fun clearPendingSync(objectId: String): List<String> {
        val orphaned = mutableListOf<String>()
        val database = writableDatabase
        database.beginTransaction()
        try {
            database.query(
                "sync_operations",
                arrayOf("direct_snapshot_file"),
                "object_id = ? AND object_kind = 'asset'",
                arrayOf(objectId),
                null,
                null,
                null,
            ).use { cursor ->
                while (cursor.moveToNext()) cursor.nullableString(0)?.let(orphaned::add)
            }
            database.delete("sync_operations", "object_id = ?", arrayOf(objectId))
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        return orphaned
    }

    fun pendingSyncOperationIds(objectId: String): List<String> =
        readableDatabase.query(
            "sync_operations",
            arrayOf("operation_id"),
            "object_id = ?",
            arrayOf(objectId),
            null,
            null,
            null,
        ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getString(0)) } }

    /**
     * The object id comes from the file name. upsert writes every field for a new row but keeps
     * the sync fields of an existing one. So the update after it sets the remote hash, revision
     * and path and clears deleted_at, while local_revision and title_override survive.
     */
    fun applyRemotePut(
        fileName: String,
        title: String,
        logicalPath: String,
        size: Long,
        contentHash: String?,
        revisionId: String,
        now: Long,
    ) {
        val existing = find(fileName)
        upsert(
            IndexedDocument(
                fileName = fileName,
                derivedTitle = title,
                titleOverride = existing?.titleOverride,
                updatedAt = now,
                size = size,
                deletedAt = null,
                objectId = objectIdFromFileName(fileName),
                localRevision = existing?.localRevision ?: 0,
                contentHash = contentHash,
                remoteRevisionId = revisionId,
                logicalPath = logicalPath,
            ),
        )
        writableDatabase.update(
            "documents",
            ContentValues().apply {
                put("derived_title", title)
                put("size", size)
                put("updated_at", now)
                putNull("deleted_at")
                if (contentHash == null) putNull("content_hash") else put("content_hash", contentHash)
                put("remote_revision_id", revisionId)
                put("logical_path", logicalPath)
            },
            "file_name = ?",
            arrayOf(fileName),
        )
    }

    /**
     * Nothing changes if the file is not indexed.
     */
    fun applyRemoteDelete(fileName: String, revisionId: String, deletedAt: Long) {
        writableDatabase.update(
            "documents",
            ContentValues().apply {
                put("deleted_at", deletedAt)
                put("updated_at", deletedAt)
                put("remote_revision_id", revisionId)
            },
            "file_name = ?",
            arrayOf(fileName),
        )
    }

    /**
     * The unique index makes a second conflict for the same object and remote revision a silent
     * no-op. The row gets layout version 1 and backup status none from the column defaults.
     */
    fun recordSyncConflict(
        objectId: String,
        localFileName: String,
        remoteCopyFileName: String?,
        remoteRevisionId: String,
        kind: String,
        now: Long,
    ) {
        writableDatabase.insertWithOnConflict(
            "sync_conflicts",
            null,
            ContentValues().apply {
                put("conflict_id", UUID.randomUUID().toString())
                put("object_id", objectId)
                put("local_file_name", localFileName)
                if (remoteCopyFileName == null) putNull("remote_copy_file_name")
                else put("remote_copy_file_name", remoteCopyFileName)
                put("remote_revision_id", remoteRevisionId)
                put("kind", kind)
                put("status", "open")
                put("created_at", now)
            },
            SQLiteDatabase.CONFLICT_IGNORE,
        )
    }

    /**
     * Returns an open conflict for the same object and revision as it is. Otherwise one
     * transaction indexes the backup at local revision 1 with its snapshot and queues its first
     * put with no base revision. It then drops the original's operations, moves the original row
     * to the remote state and inserts a layout-2 conflict with backup_status queued. Any failure,
     * including a missing original row, rolls all of it back.
     */
    fun createBranchedSyncConflict(
        originalObjectId: String,
        originalFileName: String,
        backupRecord: IndexedDocument,
        remoteRevisionId: String,
        kind: String,
        remoteTitle: String?,
        remoteLogicalPath: String?,
        remoteSize: Long,
        remoteContentHash: String?,
        snapshotId: String,
        snapshotFile: String,
        createdAt: Long,
    ): SyncConflict {
        require(kind == "remote_put" || kind == "remote_delete") { "非法云端冲突类型" }
        findOpenSyncConflict(originalObjectId, remoteRevisionId)?.let { return it }
        val conflictId = UUID.randomUUID().toString()
        val operationId = UUID.randomUUID().toString()
        val database = writableDatabase
        database.beginTransaction()
        try {
            upsert(database, backupRecord)
            // upsert keeps an existing row's local_revision and content_hash, so both are set here
            // to start the copy at revision 1.
            database.update(
                "documents",
                ContentValues().apply {
                    put("local_revision", 1L)
                    put("content_hash", backupRecord.contentHash)
                },
                "file_name = ?",
                arrayOf(backupRecord.fileName),
            )
            database.insertOrThrow(
                "local_revisions",
                null,
                ContentValues().apply {
                    put("snapshot_id", snapshotId)
                    put("file_name", backupRecord.fileName)
                    put("object_id", backupRecord.objectId)
                    put("local_revision", 1L)
                    put("operation", "put")
                    put("content_hash", backupRecord.contentHash)
                    put("snapshot_file", snapshotFile)
                    put("created_at", createdAt)
                    put("is_explicit", 0)
                },
            )
            database.insertOrThrow(
                "sync_operations",
                null,
                ContentValues().apply {
                    put("operation_id", operationId)
                    put("object_id", backupRecord.objectId)
                    put("file_name", backupRecord.fileName)
                    put("type", "put")
                    putNull("base_revision_id")
                    put("local_snapshot_id", snapshotId)
                    put("local_revision", 1L)
                    put("content_hash", backupRecord.contentHash)
                    put("attempt_count", 0)
                    put("next_attempt_at", createdAt)
                    put("state", "queued")
                    putNull("last_error")
                    put("created_at", createdAt)
                    put("updated_at", createdAt)
                },
            )
            // Drops every pending operation of the original object, so only the backup's put
            // remains queued for this branch.
            database.delete("sync_operations", "object_id = ?", arrayOf(originalObjectId))
            database.update(
                "documents",
                ContentValues().apply {
                    put("remote_revision_id", remoteRevisionId)
                    put("updated_at", createdAt)
                    // A remote delete tombstones the original. A remote put gives it the remote
                    // title, path, size and hash and clears the local title override.
                    if (kind == "remote_delete") {
                        put("deleted_at", createdAt)
                    } else {
                        putNull("deleted_at")
                        put("derived_title", remoteTitle ?: "云端版本")
                        remoteLogicalPath?.let { put("logical_path", it) }
                        putNull("title_override")
                        put("size", remoteSize)
                        if (remoteContentHash == null) putNull("content_hash")
                        else put("content_hash", remoteContentHash)
                    }
                },
                "object_id = ?",
                arrayOf(originalObjectId),
            ).also { updated -> require(updated == 1) { "冲突对应的原文档不存在" } }
            database.insertOrThrow(
                "sync_conflicts",
                null,
                ContentValues().apply {
                    put("conflict_id", conflictId)
                    put("object_id", originalObjectId)
                    put("local_file_name", backupRecord.fileName)
                    // For a put the original file now holds the remote text, so it is recorded as
                    // the remote copy.
                    if (kind == "remote_put") put("remote_copy_file_name", originalFileName)
                    else putNull("remote_copy_file_name")
                    put("remote_revision_id", remoteRevisionId)
                    put("kind", kind)
                    put("status", "open")
                    put("created_at", createdAt)
                    put("layout_version", 2)
                    put("local_backup_object_id", backupRecord.objectId)
                    putNull("backup_revision_id")
                    put("backup_status", "queued")
                },
            )
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        // Read back after commit, so the returned titles are resolved from the stored rows.
        return findOpenSyncConflict(conflictId)
            ?: error("创建冲突分支后无法读取记录")
    }

    /**
     * Newest first, with conflict_id ordering ties.
     */
    fun listOpenSyncConflicts(): List<SyncConflict> =
        readableDatabase.query(
            "sync_conflicts",
            null,
            "status = 'open'",
            null,
            null,
            null,
            "created_at DESC, conflict_id",
        ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.readSyncConflict()) } }

    fun findOpenSyncConflict(conflictId: String): SyncConflict? =
        readableDatabase.query(
            "sync_conflicts",
            null,
            "conflict_id = ? AND status = 'open'",
            arrayOf(conflictId),
            null,
            null,
            null,
            "1",
        ).use { cursor -> if (cursor.moveToFirst()) cursor.readSyncConflict() else null }

    /**
     * Titles are looked up in documents for each row. remoteTitle stays null when there is no
     * remote copy file.
     */
    private fun Cursor.readSyncConflict(): SyncConflict {
        val localFileName = getString(getColumnIndexOrThrow("local_file_name"))
        val remoteCopyFileName = nullableString(getColumnIndexOrThrow("remote_copy_file_name"))
        val conflictId = getString(getColumnIndexOrThrow("conflict_id"))
        val objectId = getString(getColumnIndexOrThrow("object_id"))
        val remoteRevisionId = getString(getColumnIndexOrThrow("remote_revision_id"))
        val kind = getString(getColumnIndexOrThrow("kind"))
        val status = getString(getColumnIndexOrThrow("status"))
        val createdAt = getLong(getColumnIndexOrThrow("created_at"))
        val localDisplay = find(localFileName)?.displayTitle ?: "本地版本"
        val remoteDisplay = remoteCopyFileName?.let { find(it)?.displayTitle ?: "云端版本" }
        return SyncConflict(
            conflictId = conflictId,
            objectId = objectId,
            localFileName = localFileName,
            remoteCopyFileName = remoteCopyFileName,
            remoteRevisionId = remoteRevisionId,
            kind = kind,
            status = status,
            createdAt = createdAt,
            localTitle = localDisplay,
            remoteTitle = remoteDisplay,
            layoutVersion = getInt(getColumnIndexOrThrow("layout_version")),
            localBackupObjectId = nullableString(getColumnIndexOrThrow("local_backup_object_id")),
            backupRevisionId = nullableString(getColumnIndexOrThrow("backup_revision_id")),
            backupStatus = getString(getColumnIndexOrThrow("backup_status")),
        )
    }

    fun findOpenSyncConflict(objectId: String, remoteRevisionId: String): SyncConflict? =
        readableDatabase.query(
            "sync_conflicts",
            null,
            "object_id = ? AND remote_revision_id = ? AND status = 'open'",
            arrayOf(objectId, remoteRevisionId),
            null,
            null,
            null,
            "1",
        ).use { cursor -> if (cursor.moveToFirst()) cursor.readSyncConflict() else null }

    /**
     * Bases the local document on the conflict's remote revision and drops its pending operations.
     * The conflict stays open; markSyncConflictResolved closes it. Fails if the conflict is not
     * open or the object has no single document row.
     */
    fun prepareKeepLocalConflict(conflictId: String, now: Long): SyncConflict {
        val record = findOpenSyncConflict(conflictId) ?: error("冲突已处理或不存在")
        val database = writableDatabase
        database.beginTransaction()
        try {
            database.update(
                "documents",
                ContentValues().apply {
                    put("remote_revision_id", record.remoteRevisionId)
                    put("updated_at", now)
                },
                "object_id = ?",
                arrayOf(record.objectId),
            ).also { updated -> require(updated == 1) { "冲突对应的本地文档不存在" } }
            database.delete("sync_operations", "object_id = ?", arrayOf(record.objectId))
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        return record
    }

    /**
     * Only for layout 2 or later. Drops the original's pending operations and rewrites its row
     * with the given title, size and hash, clearing any tombstone and taking the conflict's remote
     * revision. The conflict stays open.
     */
    fun prepareBranchedKeepLocalConflict(
        conflictId: String,
        title: String,
        size: Long,
        contentHash: String,
        now: Long,
    ): SyncConflict {
        val record = findOpenSyncConflict(conflictId) ?: error("冲突已处理或不存在")
        require(record.layoutVersion >= 2) { "冲突布局不支持分支恢复" }
        val database = writableDatabase
        database.beginTransaction()
        try {
            database.delete("sync_operations", "object_id = ?", arrayOf(record.objectId))
            database.update(
                "documents",
                ContentValues().apply {
                    put("derived_title", title)
                    put("updated_at", now)
                    put("size", size)
                    putNull("deleted_at")
                    put("content_hash", contentHash)
                    put("remote_revision_id", record.remoteRevisionId)
                },
                "object_id = ?",
                arrayOf(record.objectId),
            ).also { updated -> require(updated == 1) { "冲突对应的原文档不存在" } }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        return record
    }

    /**
     * The status condition makes a second call fail instead of overwriting an earlier resolution.
     */
    fun markSyncConflictResolved(conflictId: String, resolution: String) {
        require(resolution in setOf("kept_local", "used_remote", "kept_both")) { "非法冲突处理方式" }
        writableDatabase.update(
            "sync_conflicts",
            ContentValues().apply { put("status", resolution) },
            "conflict_id = ? AND status = 'open'",
            arrayOf(conflictId),
        ).also { updated -> require(updated == 1) { "冲突已处理或不存在" } }
    }

    /**
     * In one transaction, drops pending operations, moves the document to the remote state (a
     * tombstone for remote_delete) and marks the conflict used_remote. Any failed require rolls
     * back every change.
     */
    fun resolveConflictUsingRemote(
        conflictId: String,
        title: String?,
        size: Long,
        contentHash: String?,
        now: Long,
    ): SyncConflict {
        val record = findOpenSyncConflict(conflictId) ?: error("冲突已处理或不存在")
        val database = writableDatabase
        database.beginTransaction()
        try {
            database.delete("sync_operations", "object_id = ?", arrayOf(record.objectId))
            database.update(
                "documents",
                ContentValues().apply {
                    put("remote_revision_id", record.remoteRevisionId)
                    put("updated_at", now)
                    if (record.kind == "remote_delete") {
                        put("deleted_at", now)
                        put("size", size)
                    } else {
                        putNull("deleted_at")
                        put("derived_title", title ?: "云端版本")
                        put("size", size)
                        if (contentHash == null) putNull("content_hash") else put("content_hash", contentHash)
                    }
                },
                "object_id = ?",
                arrayOf(record.objectId),
            ).also { updated -> require(updated == 1) { "冲突对应的本地文档不存在" } }
            record.remoteCopyFileName?.let { database.delete("documents", "file_name = ?", arrayOf(it)) }
            database.update(
                "sync_conflicts",
                ContentValues().apply { put("status", "used_remote") },
                "conflict_id = ? AND status = 'open'",
                arrayOf(conflictId),
            ).also { updated -> require(updated == 1) { "冲突已处理或不存在" } }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        return record
    }

    /**
     * Deleting the operation first acts as a claim. If it was already removed, for example by a
     * vault switch or by conflict handling, nothing else is written. Otherwise the new revision is
     * stored on the asset or document, and open conflicts whose backup is this object are marked
     * uploaded.
     */
    fun markSyncSucceeded(operation: SyncOperation, remoteRevisionId: String, now: Long) {
        val database = writableDatabase
        database.beginTransaction()
        try {
            val deleted = database.delete(
                "sync_operations",
                "operation_id = ?",
                arrayOf(operation.operationId),
            )
            if (deleted == 1) {
                if (operation.objectKind == "asset") {
                    database.execSQL(
                        "UPDATE sync_assets SET remote_revision_id = ? WHERE object_id = ?",
                        arrayOf(remoteRevisionId, operation.objectId),
                    )
                } else {
                    database.execSQL(
                        "UPDATE documents SET remote_revision_id = ? WHERE object_id = ?",
                        arrayOf(remoteRevisionId, operation.objectId),
                    )
                }
                // Every remaining operation of the object is rebased on the new revision, so none
                // keeps the revision this upload replaced.
                database.execSQL(
                    "UPDATE sync_operations SET base_revision_id = ?, updated_at = ? " +
                        "WHERE object_id = ?",
                    arrayOf(remoteRevisionId, now, operation.objectId),
                )
                database.execSQL(
                    "UPDATE sync_conflicts SET backup_status = 'uploaded', backup_revision_id = ? " +
                        "WHERE local_backup_object_id = ? " +
                        "AND status = 'open'",
                    arrayOf(remoteRevisionId, operation.objectId),
                )
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Claims the operation: the attempt count rises and the state becomes retry_wait with
     * next_attempt_at = now. If neither success nor retry is recorded afterwards, it is picked
     * again at once. Returns false when the operation is blocked or gone. A claimed row has
     * attempt_count above 0, so later edits no longer merge into it.
     */
    fun markSyncStarted(operationId: String, now: Long): Boolean {
        val updated = writableDatabase.compileStatement(
            "UPDATE sync_operations SET state = 'retry_wait', attempt_count = " +
                "attempt_count + 1, next_attempt_at = ?, updated_at = ? " +
                "WHERE operation_id = ? AND state IN ('queued', 'retry_wait')",
        ).run {
            bindLong(1, now)
            bindLong(2, now)
            bindString(3, operationId)
            executeUpdateDelete()
        }
        return updated == 1
    }

    /**
     * The message is cut to 300 characters.
     */
    fun markSyncRetry(operationId: String, nextAttemptAt: Long, message: String, now: Long) {
        writableDatabase.update(
            "sync_operations",
            ContentValues().apply {
                put("state", "retry_wait")
                put("next_attempt_at", nextAttemptAt)
                put("last_error", message.take(300))
                put("updated_at", now)
            },
            "operation_id = ?",
            arrayOf(operationId),
        )
    }

    /**
     * The conflict update finds the object id through a subquery on the operation, which still
     * exists after its state change.
     */
    fun markSyncBlocked(operationId: String, message: String, now: Long) {
        val database = writableDatabase
        database.beginTransaction()
        try {
            database.update(
                "sync_operations",
                ContentValues().apply {
                    put("state", "blocked")
                    put("last_error", message.take(300))
                    put("updated_at", now)
                },
                "operation_id = ?",
                arrayOf(operationId),
            )
            database.execSQL(
                "UPDATE sync_conflicts SET backup_status = 'blocked' " +
                    "WHERE local_backup_object_id = " +
                    "(SELECT object_id FROM sync_operations WHERE operation_id = ?) " +
                    "AND status = 'open'",
                arrayOf(operationId),
            )
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Operations are requeued first so the subquery can see them. A conflict goes back to queued
     * only if its backup object now has a queued operation.
     */
    fun retryBlockedSync(now: Long) {
        val database = writableDatabase
        database.beginTransaction()
        try {
            database.execSQL(
                "UPDATE sync_operations SET state = 'queued', next_attempt_at = ?, " +
                    "last_error = NULL, updated_at = ? WHERE state = 'blocked'",
                arrayOf(now, now),
            )
            database.execSQL(
                "UPDATE sync_conflicts SET backup_status = 'queued' " +
                    "WHERE backup_status = 'blocked' AND local_backup_object_id IN " +
                    "(SELECT object_id FROM sync_operations WHERE state = 'queued') " +
                    "AND status = 'open'",
            )
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Unlike trimRevisions there is no retention count. Every revision of the object not held by
     * an operation is deleted, and its snapshot file returned.
     */
    fun pruneDocumentHistory(objectId: String): List<String> {
        val database = writableDatabase
        val orphaned = mutableListOf<String>()
        database.beginTransaction()
        try {
            val deleted = database.query(
                "local_revisions",
                arrayOf("snapshot_id", "snapshot_file"),
                "object_id = ? AND snapshot_id NOT IN " +
                    "(SELECT COALESCE(local_snapshot_id, '') FROM sync_operations)",
                arrayOf(objectId),
                null,
                null,
                null,
            ).use { cursor ->
                buildList {
                    while (cursor.moveToNext()) {
                        add(cursor.getString(0))
                        cursor.nullableString(1)?.let(orphaned::add)
                    }
                }
            }
            deleted.forEach {
                database.delete("local_revisions", "snapshot_id = ?", arrayOf(it))
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        return orphaned
    }

    /**
     * Example with interval 500 and last run 1000: now 1400 gives false and 1500 gives true. 900
     * also gives true, because a clock that moved backwards counts as due.
     */
    fun maintenanceDue(key: String, now: Long, intervalMillis: Long): Boolean {
        val last = readableDatabase.query(
            "maintenance_state",
            arrayOf("value"),
            "key = ?",
            arrayOf(key),
            null,
            null,
            null,
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else null }
        return last == null || now - last >= intervalMillis || now < last
    }

    fun markMaintenance(key: String, now: Long) {
        writableDatabase.insertWithOnConflict(
            "maintenance_state",
            null,
            ContentValues().apply {
                put("key", key)
                put("value", now)
                put("updated_at", now)
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    /**
     * Sets only title_override; derived_title is left as it is. Fails if the file is not indexed.
     */
    fun rename(fileName: String, title: String): IndexedDocument {
        val updated = writableDatabase.update(
            "documents",
            ContentValues().apply { put("title_override", title) },
            "file_name = ?",
            arrayOf(fileName),
        )
        require(updated == 1) { "文档索引不存在" }
        return find(fileName) ?: error("重命名后无法读取文档索引")
    }

    /**
     * Tombstoned documents are not matched, so setting the path of a trashed document fails.
     */
    fun setLogicalPath(fileName: String, logicalPath: String): IndexedDocument {
        val updated = writableDatabase.update(
            "documents",
            ContentValues().apply { put("logical_path", logicalPath) },
            "file_name = ? AND deleted_at IS NULL",
            arrayOf(fileName),
        )
        require(updated == 1) { "文档索引不存在" }
        return find(fileName) ?: error("更新文档路径后无法读取索引")
    }

    /**
     * Compares paths ignoring case and returns the most recently updated active match.
     * excludingFileName leaves one file out of the search.
     */
    fun findByLogicalPath(logicalPath: String, excludingFileName: String? = null): IndexedDocument? {
        val where = if (excludingFileName == null) {
            "deleted_at IS NULL AND logical_path = ? COLLATE NOCASE"
        } else {
            "deleted_at IS NULL AND logical_path = ? COLLATE NOCASE AND file_name <> ?"
        }
        val args = if (excludingFileName == null) {
            arrayOf(logicalPath)
        } else {
            arrayOf(logicalPath, excludingFileName)
        }
        return readableDatabase.query(
            "documents",
            null,
            where,
            args,
            null,
            null,
            "updated_at DESC",
            "1",
        ).use { cursor -> if (cursor.moveToFirst()) cursor.read() else null }
    }

    /**
     * Escapes backslash, % and _ so they match literally, then matches descendants at any depth,
     * but not a document whose path equals the folder itself. Example: a_b becomes the pattern
     * a\_b/%.
     */
    fun documentsUnderFolder(path: String): List<IndexedDocument> {
        val escaped = path
            .replace("\\", "\\\\")
            .replace("%", "\\%")
            .replace("_", "\\_")
        return readableDatabase.query(
            "documents",
            null,
            "deleted_at IS NULL AND (logical_path LIKE ? ESCAPE '\\')",
            arrayOf("$escaped/%"),
            null,
            null,
            "logical_path COLLATE NOCASE",
        ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.read()) } }
    }

    fun listFolders(): List<WorkspaceFolder> =
        readableDatabase.query("workspace_folders", null, null, null, null, null, "path COLLATE NOCASE")
            .use { cursor ->
                buildList {
                    while (cursor.moveToNext()) {
                        add(
                            WorkspaceFolder(
                                cursor.getString(cursor.getColumnIndexOrThrow("path")),
                                cursor.getLong(cursor.getColumnIndexOrThrow("created_at")),
                                cursor.getLong(cursor.getColumnIndexOrThrow("updated_at")),
                            ),
                        )
                    }
                }
            }

    /**
     * The NOCASE primary key treats a path that differs only in case as already existing.
     */
    fun createFolder(path: String, now: Long): WorkspaceFolder {
        val inserted = writableDatabase.insertWithOnConflict(
            "workspace_folders",
            null,
            ContentValues().apply {
                put("path", path)
                put("created_at", now)
                put("updated_at", now)
            },
            SQLiteDatabase.CONFLICT_IGNORE,
        )
        require(inserted != -1L) { "文件夹已存在" }
        return WorkspaceFolder(path, now, now)
    }

    /**
     * Inserts the folder if absent and returns the stored row. When one matched ignoring case, its
     * spelling and created_at win.
     */
    fun ensureFolder(path: String, now: Long): WorkspaceFolder {
        writableDatabase.insertWithOnConflict(
            "workspace_folders",
            null,
            ContentValues().apply {
                put("path", path)
                put("created_at", now)
                put("updated_at", now)
            },
            SQLiteDatabase.CONFLICT_IGNORE,
        )
        // first cannot miss: the row was either just inserted or already existed under a
        // case-insensitive match.
        return listFolders().first { it.path.equals(path, ignoreCase = true) }
    }

    /**
     * Moves a folder and its subfolders: each new path is target plus the part after source, so
     * source a and target b turn a/x into b/x. Existing folders are matched case-sensitively.
     * Document logical paths are not touched.
     */
    fun replaceFolderPaths(source: String, target: String, now: Long) {
        val database = writableDatabase
        database.beginTransaction()
        try {
            val existing = listFolders()
                .filter { it.path == source || it.path.startsWith("$source/") }
            require(existing.isNotEmpty()) { "文件夹不存在" }
            val replacements = existing.associateWith { target + it.path.removePrefix(source) }
            // The collision check ignores case. NOT LIKE source% leaves out rows of the tree being
            // moved, since those are deleted before the inserts.
            replacements.values.forEach { candidate ->
                database.query(
                    "workspace_folders",
                    arrayOf("path"),
                    "path = ? COLLATE NOCASE AND path NOT LIKE ?",
                    arrayOf(candidate, "$source%"),
                    null,
                    null,
                    null,
                    "1",
                ).use { cursor -> require(!cursor.moveToFirst()) { "目标文件夹已存在" } }
            }
            // Deleting before inserting lets a new path equal an old path of the same tree without
            // breaking the primary key; created_at is carried over.
            existing.sortedByDescending { it.path.length }.forEach { folder ->
                database.delete("workspace_folders", "path = ?", arrayOf(folder.path))
            }
            replacements.forEach { (folder, newPath) ->
                database.insertOrThrow(
                    "workspace_folders",
                    null,
                    ContentValues().apply {
                        put("path", newPath)
                        put("created_at", folder.createdAt)
                        put("updated_at", now)
                    },
                )
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Deletes the folder and all its descendants, ignoring case and with LIKE wildcards escaped.
     * Documents are not changed.
     */
    fun removeFolderTree(path: String) {
        val escaped = path
            .replace("\\", "\\\\")
            .replace("%", "\\%")
            .replace("_", "\\_")
        writableDatabase.delete(
            "workspace_folders",
            "path = ? COLLATE NOCASE OR path LIKE ? COLLATE NOCASE ESCAPE '\\'",
            arrayOf(path, "$escaped/%"),
        )
    }

    /**
     * Removes only the index row; revisions, operations and conflicts stay.
     */
    fun remove(fileName: String) {
        writableDatabase.delete("documents", "file_name = ?", arrayOf(fileName))
    }

    /**
     * Removes every trace of the document in one transaction. It gathers revision and direct
     * snapshot files, then deletes the object's operations, revisions, conflicts and index row. A
     * file named in both places is returned once.
     */
    fun rollbackLocalDocument(fileName: String, objectId: String): List<String> {
        val database = writableDatabase
        val orphanedFiles = mutableListOf<String>()
        database.beginTransaction()
        try {
            database.query(
                "local_revisions",
                arrayOf("snapshot_file"),
                "object_id = ?",
                arrayOf(objectId),
                null,
                null,
                null,
            ).use { cursor ->
                while (cursor.moveToNext()) cursor.nullableString(0)?.let(orphanedFiles::add)
            }
            database.query(
                "sync_operations",
                arrayOf("direct_snapshot_file"),
                "object_id = ?",
                arrayOf(objectId),
                null,
                null,
                null,
            ).use { cursor ->
                while (cursor.moveToNext()) cursor.nullableString(0)?.let(orphanedFiles::add)
            }
            database.delete("sync_operations", "object_id = ?", arrayOf(objectId))
            database.delete("local_revisions", "object_id = ?", arrayOf(objectId))
            database.delete("sync_conflicts", "object_id = ?", arrayOf(objectId))
            database.delete("documents", "file_name = ?", arrayOf(fileName))
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        return orphanedFiles.distinct()
    }

    fun find(fileName: String): IndexedDocument? = find(readableDatabase, fileName)

    private fun find(database: SQLiteDatabase, fileName: String): IndexedDocument? =
        database.query(
            "documents",
            null,
            "file_name = ?",
            arrayOf(fileName),
            null,
            null,
            null,
        ).use { cursor -> if (cursor.moveToFirst()) cursor.read() else null }

    /**
     * Trash is ordered by deletion time and the active list by update time, both newest first.
     */
    fun list(trashed: Boolean): List<IndexedDocument> {
        val selection = if (trashed) "deleted_at IS NOT NULL" else "deleted_at IS NULL"
        val order = if (trashed) "deleted_at DESC" else "updated_at DESC"
        return readableDatabase.query("documents", null, selection, null, null, null, order)
            .use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.read()) } }
    }

    /**
     * A null object_id, as found on rows from before version 2, is derived from the file name
     * instead.
     */
    private fun Cursor.read() = run {
        val deletedAtIndex = getColumnIndexOrThrow("deleted_at")
        val objectIdIndex = getColumnIndexOrThrow("object_id")
        val fileName = getString(getColumnIndexOrThrow("file_name"))
        IndexedDocument(
            fileName = fileName,
            derivedTitle = getString(getColumnIndexOrThrow("derived_title")),
            titleOverride = nullableString(getColumnIndexOrThrow("title_override")),
            updatedAt = getLong(getColumnIndexOrThrow("updated_at")),
            size = getLong(getColumnIndexOrThrow("size")),
            deletedAt = if (isNull(deletedAtIndex)) null else getLong(deletedAtIndex),
            objectId = if (isNull(objectIdIndex)) {
                objectIdFromFileName(fileName)
            } else {
                getString(objectIdIndex)
            },
            localRevision = getLong(getColumnIndexOrThrow("local_revision")),
            contentHash = nullableString(getColumnIndexOrThrow("content_hash")),
            remoteRevisionId = nullableString(getColumnIndexOrThrow("remote_revision_id")),
            logicalPath = nullableString(getColumnIndexOrThrow("logical_path")),
        )
    }

    private fun Cursor.readAsset() = run {
        val deletedAtIndex = getColumnIndexOrThrow("deleted_at")
        SyncAsset(
            path = getString(getColumnIndexOrThrow("path")),
            objectId = getString(getColumnIndexOrThrow("object_id")),
            mimeType = getString(getColumnIndexOrThrow("mime_type")),
            byteSize = getLong(getColumnIndexOrThrow("byte_size")),
            contentHash = nullableString(getColumnIndexOrThrow("content_hash")),
            remoteRevisionId = nullableString(getColumnIndexOrThrow("remote_revision_id")),
            localRevision = getLong(getColumnIndexOrThrow("local_revision")),
            deletedAt = if (isNull(deletedAtIndex)) null else getLong(deletedAtIndex),
            updatedAt = getLong(getColumnIndexOrThrow("updated_at")),
        )
    }

    private fun Cursor.nullableString(column: Int) =
        if (isNull(column)) null else getString(column)

    companion object {
        private const val DATABASE_NAME = "khmd-index.db"
        // Each step up needs a matching block in onUpgrade.
        private const val DATABASE_VERSION = 10
        // Per-object cap in trimRevisions, shared between snapshots held by operations and plain
        // history.
        private const val REVISION_RETENTION = 10
        // Number of backup directories kept, the newest included.
        private const val BACKUP_RETENTION = 2
    }
}

/**
 * Each affix is removed only if present: doc-abc.md gives abc, and notes.md gives notes.
 */
internal fun objectIdFromFileName(fileName: String): String =
    fileName.removePrefix("doc-").removeSuffix(".md")
