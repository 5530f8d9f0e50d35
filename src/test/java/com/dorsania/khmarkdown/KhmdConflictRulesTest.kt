package com.dorsania.khmarkdown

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
    fun useRemoteOnARemoteDeleteLeavesTheNoteDeleted() {
        // The other strategies run through the host in KhmdConflictJobsTest.
        val gone = conflict("# 戊\n\n本机", null)
        resolver.resolve(gone.conflict.conflictId, "use_remote")
        // The note stays deleted; its local copy goes to the trash and is deleted in the cloud.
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
