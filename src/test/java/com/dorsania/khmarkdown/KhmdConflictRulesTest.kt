package com.dorsania.khmarkdown

import com.dorsania.khmarkdown.KhmdConflictPolicy.ConflictClass
import com.dorsania.khmarkdown.start.KhmdDevice
import java.util.UUID
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The conflict rules. A conflict is made as the sync worker makes one: a note with unsynced local
 * work, then KhmdConflictBrancher with the cloud's revision (a put, or a delete when null).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KhmdConflictRulesTest {
    private val device = KhmdDevice()
    private val database = KhmdDatabase(device.application).apply { ensureReady() }
    private val resolver = KhmdConflictResolver(device.application.filesDir, database)

    private class Made(val original: String, val copy: String, val conflict: SyncConflict)

    private fun conflict(local: String, remote: String?): Made {
        val original = device.docs("create", local)["fileName"] as String
        val conflict = KhmdConflictBrancher(device.application.filesDir, database).branch(IncomingConflictRevision(
            objectIdFromFileName(original), UUID.randomUUID().toString(), if (remote == null) "delete" else "put", remote,
        )).conflict
        return Made(original, conflict.localFileName, conflict)
    }

    /** Where a note's file is, its text, whether the index has it in the trash, its queued operations. */
    private fun at(fileName: String): List<Any?> {
        val folder = listOf("documents", "trash").firstOrNull { device.file(it, fileName).isFile }
        val queued = database.readableDatabase.rawQuery("SELECT type, base_revision_id FROM sync_operations WHERE file_name = ?", arrayOf(fileName))
            .use { buildList { while (it.moveToNext()) add(it.getString(0) to it.getString(1)) } }
        return listOf(folder, folder?.let { device.file(it, fileName).readText() }, database.find(fileName)?.deletedAt != null, queued)
    }

    @Test
    fun conflictsAreClassifiedByTheirTwoSides() {
        val same = conflict("# 同\n\n一样", "# 同\n\n一样")
        val different = conflict("# 甲\n\n本机", "# 甲\n\n云端")
        val deleted = conflict("# 丙", null)
        assertEquals(listOf(ConflictClass.IDENTICAL, ConflictClass.DIFFERENT, ConflictClass.REMOTE_DELETE),
            listOf(same, different, deleted).map { resolver.classify(it.conflict) })
        assertEquals(KhmdConflictResolver.BulkPlan(1, 1, 1), resolver.plan())
    }

    @Test
    fun eachStrategyLeavesFilesIndexAndQueueAsItSays() {
        val keep = conflict("# 甲\n\n本机", "# 甲\n\n云端")
        val remote = conflict("# 乙\n\n本机", "# 乙\n\n云端")
        val both = conflict("# 丙\n\n本机", "# 丙\n\n云端")
        val restore = conflict("# 丁\n\n本机", null)
        val gone = conflict("# 戊\n\n本机", null)
        listOf(keep to "keep_local", remote to "use_remote", both to "keep_both", restore to "keep_local", gone to "use_remote")
            .forEach { (made, strategy) -> resolver.resolve(made.conflict.conflictId, strategy) }
        val base = { made: Made -> made.conflict.remoteRevisionId }
        // Keep local: the note takes the local text and is uploaded over the cloud's revision.
        assertEquals(listOf("documents", "# 甲\n\n本机", false, listOf("put" to base(keep))), at(keep.original))
        assertEquals(listOf("documents", "# 甲\n\n本机", false, listOf("put" to null)), at(keep.copy))
        // Use remote: the local copy goes to the trash here and is deleted in the cloud.
        assertEquals(listOf("documents", "# 乙\n\n云端", false, listOf<Any>()), at(remote.original))
        assertEquals(listOf("trash", "# 乙\n\n本机", true, listOf("delete" to null)), at(remote.copy))
        // Keep both: the cloud's note and the local copy, as the sync left them.
        assertEquals(listOf("documents", "# 丙\n\n云端", false, listOf<Any>()), at(both.original))
        assertEquals(listOf("documents", "# 丙\n\n本机", false, listOf("put" to null)), at(both.copy))
        // A note deleted in the cloud comes back with the local text, or stays deleted.
        assertEquals(listOf("documents", "# 丁\n\n本机", false, listOf("put" to base(restore))), at(restore.original))
        assertEquals(listOf("trash", "# 戊\n\n本机", true, listOf<Any>()), at(gone.original))
        assertEquals(listOf("trash", "# 戊\n\n本机", true, listOf("delete" to null)), at(gone.copy))
        assertEquals(listOf<SyncConflict>(), resolver.list())
    }

    @Test
    fun backupsAreKeptInTheTrash() {
        // A conflict of the earlier layout: the cloud's text was kept as a note of its own.
        val local = device.docs("create", "# 旧稿\n\n本机")["fileName"] as String
        val cloud = device.docs("create", "# 旧稿\n\n云端")["fileName"] as String
        database.clearPendingSync(objectIdFromFileName(cloud))
        database.recordSyncConflict(objectIdFromFileName(local), local, cloud, UUID.randomUUID().toString(), "remote_put", 1L)
        resolver.resolve(resolver.list().single().conflictId, "use_remote")
        assertEquals(listOf("documents", "# 旧稿\n\n云端"), at(local).take(2))
        assertEquals(listOf(null, null, false), at(cloud).take(3))
        val backup = database.list(trashed = true).single()
        assertEquals(listOf("旧稿 · 冲突前备份", "trash", "# 旧稿\n\n本机"), listOf(backup.displayTitle) + at(backup.fileName).take(2))
    }

    @Test
    fun resolveAllFollowsEachModeAndReportsFailures() {
        val expected = mapOf(
            "smart" to listOf("# 同", false, "# 甲\n\n云端", true, null, false),
            "all_remote" to listOf("# 同", false, "# 甲\n\n云端", false, null, false),
            "all_both" to listOf("# 同", true, "# 甲\n\n云端", true, "# 丙", true),
            "all_local" to listOf("# 同", true, "# 甲\n\n本机", true, "# 丙", true),
        )
        for ((mode, outcome) in expected) {
            val made = listOf(conflict("# 同", "# 同"), conflict("# 甲\n\n本机", "# 甲\n\n云端"), conflict("# 丙", null))
            assertEquals(KhmdConflictResolver.BulkResult(3, 0, listOf()), resolver.resolveAll(mode))
            assertEquals(mode, outcome, made.flatMap { at(it.original).let { where -> listOf(where[1].takeIf { where[0] == "documents" }, at(it.copy)[0] == "documents") } })
        }
        // A conflict whose local text is gone fails alone; the others are resolved.
        conflict("# 甲", "# 乙")
        database.recordSyncConflict(UUID.randomUUID().toString(), "doc-${UUID.randomUUID()}.md", null, UUID.randomUUID().toString(), "remote_put", 1L)
        assertEquals(KhmdConflictResolver.BulkResult(1, 1, listOf("本地版本：本地冲突版本已丢失")), resolver.resolveAll("smart"))
    }

    @Test
    fun anUnknownStrategyOrModeIsRefused() {
        val made = conflict("# 甲\n\n本机", "# 甲\n\n云端")
        val deleted = conflict("# 丙", null)
        val refused = listOf(
            device.call("KhmdSync", "resolveConflict", JSONArray(listOf(made.conflict.conflictId, "merge"))),
            device.call("KhmdSync", "resolveConflict", JSONArray(listOf(deleted.conflict.conflictId, "keep_both"))),
            device.call("KhmdSync", "resolveAllConflicts", JSONArray(listOf("everything"))),
        )
        assertEquals(listOf(
            KhmdDevice.Outcome.Rejected("SYNC_CONFLICT_RESOLVE_FAILED", "非法冲突处理方式"),
            KhmdDevice.Outcome.Rejected("SYNC_CONFLICT_RESOLVE_FAILED", "云端删除冲突不能保留两个正文版本"),
            KhmdDevice.Outcome.Rejected("SYNC_CONFLICT_RESOLVE_ALL_FAILED", "非法一键处理方式"),
        ), refused)
        assertEquals(2, resolver.list().size)
    }
}
