package com.dorsania.khmarkdown

import com.dorsania.khmarkdown.start.KhmdDevice
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * A second phone on the same account: a start process (its own app data directory) that stays
 * running through these tests, played line by line as the start's scripts are.
 */
class KhmdOtherPhone : AutoCloseable {
    private val process = ProcessBuilder(
        listOf(File(System.getProperty("java.home"), "bin/java").path, "-Dfile.encoding=UTF-8",
            "-Drobolectric.usePreinstrumentedJars=false", "--add-opens=java.base/java.io=ALL-UNNAMED") +
            listOf("jdk.net.hosts.file", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "khmd.stub.keystore")
                .map { "-D$it=${System.getProperty(it)}" } +
            listOf("-cp", System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path"),
                "com.dorsania.khmarkdown.start.KhmdStart"),
    ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
    private val input = process.outputStream.bufferedWriter()
    private val output = process.inputStream.bufferedReader()

    /** Plays one line and returns what the start printed for it. */
    fun say(line: String): String {
        input.write(line + "\n")
        input.flush()
        while (checkNotNull(output.readLine()) { "the other phone stopped" } != "> $line") continue
        return generateSequence { output.readLine() }.first { !it.startsWith("stand-ins") }
    }

    fun docs(method: String, vararg args: Any?) = say("KhmdDocuments.$method ${JSONArray(args.toList())}")
    fun syncAndWait() = listOf("KhmdSync.syncNow []", "@online", "@wait-sync").forEach(::say)
    fun read(fileName: String) = JSONObject(docs("read", fileName)).getString("content")
    fun live() = JSONArray(docs("list")).let { list -> (0 until list.length()).map { list.getJSONObject(it).getString("fileName") }.toSet() }

    override fun close() {
        input.close()
        process.waitFor()
    }
}

/**
 * One test per conflict job of JOBS.md 22. This phone and the other one both hold four synced
 * notes; the other phone edits two, edits and renames the third and deletes the fourth; this one
 * edits the same notes (the third only as an unsaved draft with the other phone's text) and syncs.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class KhmdConflictJobsTest {
    private lateinit var notes: List<String>

    private fun conflicted(): KhmdDevice {
        val other = phone ?: services().let {
            KhmdOtherPhone().apply { listOf("KhmdSync.beginLogin []", "@browse", "KhmdSync.pollLogin []").forEach(::say) }
        }.also { phone = it }
        val device = syncDevice().apply { signIn() }
        notes = listOf("# 周报\n\n初稿", "# 清单\n\n- 牛奶", "# 笔记\n\n第一章", "# 旅行\n\n杭州").map { device.docs("create", it)["fileName"] as String }
        device.syncAndWait()
        val (report, list, note, trip) = notes
        other.syncAndWait()
        other.docs("save", report, "# 周报\n\n另一台手机写的")
        other.docs("save", list, "# 清单\n\n- 面包")
        other.docs("save", note, "# 笔记\n\n第一章（改）")
        other.docs("rename", note, "笔记定稿")
        other.docs("remove", trip)
        other.syncAndWait()
        device.docs("save", report, "# 周报\n\n这台手机写的")
        device.docs("save", list, "# 清单\n\n- 鸡蛋")
        device.docs("stageDraft", note, "# 笔记\n\n第一章（改）")
        device.docs("save", trip, "# 旅行\n\n杭州两日")
        device.syncAndWait()
        return device
    }

    private fun KhmdDevice.conflict(fileName: String?) = sync("listConflicts").items.single { it["remoteCopyFileName"] == fileName }

    @Test
    fun aListConflicts() {
        val device = conflicted()
        val listed = device.sync("listConflicts").items.map { listOf(it["kind"], it["remoteCopyFileName"], it["localTitle"], it["remoteTitle"], it["layoutVersion"]) }
        assertEquals(setOf(
            listOf("remote_put", notes[0], "周报 · 本地冲突安全副本", "周报", 2),
            listOf("remote_put", notes[1], "清单 · 本地冲突安全副本", "清单", 2),
            listOf("remote_put", notes[2], "笔记 · 本地冲突安全副本", "笔记定稿", 2),
            listOf("remote_delete", null, "旅行 · 本地冲突安全副本", null, 2),
        ), listed.toSet())
        assertEquals(4, device.sync("status")["conflicts"])
    }

    @Test
    fun bReadConflict() {
        val device = conflicted()
        val report = device.sync("readConflict", device.conflict(notes[0])["conflictId"])
        assertEquals(listOf("# 周报\n\n这台手机写的", "# 周报\n\n另一台手机写的", false), listOf(report["localContent"], report["remoteContent"], report["remoteTruncated"]))
        val trip = device.sync("readConflict", device.conflict(null)["conflictId"])
        assertEquals(listOf("# 旅行\n\n杭州两日", null, null), listOf(trip["localContent"], trip["remoteContent"], trip["remoteBytes"]))
    }

    @Test
    fun cPlanConflicts() {
        val plan = conflicted().sync("planConflicts")
        assertEquals(listOf(1, 2, 1), listOf(plan["identical"], plan["different"], plan["remoteDeletes"]))
    }

    /** After the next sync both phones hold the same notes with the same text. */
    private fun assertBothPhonesAgree(device: KhmdDevice) {
        device.syncAndWait()
        val other = phone!!
        other.syncAndWait()
        val live = device.docs("list").items.map { it["fileName"] as String }.toSet()
        assertEquals(live, other.live())
        live.forEach { assertEquals(device.docs("read", it)["content"], other.read(it)) }
    }

    @Test
    fun dResolveConflict() {
        val device = conflicted()
        val (report, list, note, trip) = notes
        val originals = listOf(report, list, note, null)
        val copies = originals.map { device.conflict(it)["localFileName"] as String }
        originals.zip(listOf("keep_local", "use_remote", "keep_both", "keep_local")).forEach { (original, way) ->
            assertEquals(true, device.sync("resolveConflict", device.conflict(original)["conflictId"], way))
        }
        assertEquals(listOf<Any>(), device.sync("listConflicts"))
        assertBothPhonesAgree(device)
        val live = phone!!.live()
        assertEquals(listOf("# 周报\n\n这台手机写的", "# 清单\n\n- 面包", "# 笔记\n\n第一章（改）", "# 旅行\n\n杭州两日"), listOf(report, list, note, trip).map(phone!!::read))
        // The copy of a note taken from the cloud went to the trash; the others stay.
        assertEquals(listOf(true, false, true, true), copies.map { it in live })
    }

    @Test
    fun eResolveAllConflicts() {
        val device = conflicted()
        val (report, list, note, trip) = notes
        val copies = listOf(report, list, note, null).map { device.conflict(it)["localFileName"] as String }
        val result = device.sync("resolveAllConflicts", "smart")
        assertEquals(listOf(4, 0, listOf<Any>()), listOf(result["resolved"], result["failed"], result["errors"]))
        assertBothPhonesAgree(device)
        // Smart: the same text takes the cloud's note, different texts keep both, and a note deleted
        // in the cloud keeps this phone's text.
        val live = phone!!.live()
        assertEquals(listOf(true, true, true, true), listOf(report, list, note, trip).map { it in live })
        assertEquals("# 旅行\n\n杭州两日", phone!!.read(trip))
        assertEquals(listOf(true, true, false, true), copies.map { it in live })
    }

    companion object {
        private var phone: KhmdOtherPhone? = null

        @JvmStatic
        @AfterClass
        fun closePhone() {
            phone?.close()
            phone = null
        }
    }
}
