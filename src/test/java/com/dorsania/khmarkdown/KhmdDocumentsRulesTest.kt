/*
 * Checks the rules the KhmdDocuments jobs rely on, through the same KhmdDevice helpers as the jobs
 * tests: how names and paths are cleaned or refused, that only one picker may wait at a time, the
 * byte limits, how drafts pass through the trash, cleanup of old trash and unused images, and
 * refusal of altered workspace backups. Most tests assert the exact rejection message or code and
 * then check that the index, folders and files are as they were before the failing calls.
 */
package com.dorsania.khmarkdown

import com.dorsania.khmarkdown.start.KhmdDevice
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The rules the KhmdDocuments jobs rest on. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KhmdDocumentsRulesTest {
    @get:Rule val temp = TemporaryFolder()

    /**
     * Returns the machine error code of a rejection; a call that resolves fails the cast and so
     * fails the test.
     */
    private fun KhmdDevice.code(method: String, vararg args: Any?) =
        (call("KhmdDocuments", method, JSONArray(args.toList())) as KhmdDevice.Outcome.Rejected).code

    @Test
    fun namesAndPathsAreValidated() {
        val device = KhmdDevice()
        // A name with "../" is refused alike by read, restore and purge.
        for (method in listOf("read", "restore", "purge")) assertEquals("非法文档名称", device.fails(method, "../doc.md"))
        // createInFolder refuses a ".." segment or a ':' outright, unlike createFolder below,
        // which replaces bad characters.
        assertEquals("文件夹路径无效", device.fails("createInFolder", "# x", "a/../b"))
        assertEquals("文件夹名称包含不支持的字符", device.fails("createInFolder", "# x", "a:b"))
        // Names are made safe: no separator or reserved character stays inside one name.
        assertEquals("a_b_c_", device.docs("createFolder", "", "a/b\\c?")["path"])
        // The slash in the heading is replaced too, so the title does not become a folder.
        assertEquals("2024_05.khmd", device.docs("create", "# 2024/05")["logicalPath"])
        // "A_B_C_" collides with "a_b_c_", so folder names are compared without regard to case.
        assertEquals("文件夹已存在", device.fails("createFolder", "", "A_B_C_"))
        assertEquals("父文件夹不存在", device.fails("createFolder", "missing", "x"))
        // A name of only spaces and dots counts as empty.
        assertEquals("文件夹名称不能为空", device.fails("createFolder", "", " .. "))
        val name = device.docs("create", "# T")["fileName"]
        assertEquals("文档名称不能为空", device.fails("rename", name, " \n\t"))
        assertEquals("根目录不能删除", device.fails("deleteFolder", "/"))
        assertEquals("目标文件夹不存在", device.fails("moveDocument", name, "nowhere"))
        // The refused calls created nothing: still two documents and the one folder.
        assertEquals(listOf("2024_05.khmd", "T.khmd"), device.docs("list").items.map { it["logicalPath"] }.sortedBy { it.toString() })
        assertEquals(listOf("a_b_c_"), device.docs("listFolders").items.map { it["path"] })
    }

    @Test
    fun aSecondPickerIsRefusedWhileOneIsOpen() {
        val device = KhmdDevice()
        val name = device.docs("create", "# T")["fileName"]
        // The first picker opens and waits.
        assertEquals(KhmdDevice.Outcome.Waiting, device.call("KhmdDocuments", "importDocument", JSONArray(listOf(""))))
        val calls = listOf(listOf("importDocument", ""), listOf("exportDocument", name, "T"), listOf("pickImage", "original"), listOf("captureImage"), listOf("exportWorkspace"), listOf("importWorkspace"))
        // While it waits, every picker method, another import included, is rejected with
        // DOCUMENT_PICKER_BUSY.
        for (call in calls) assertEquals("DOCUMENT_PICKER_BUSY", device.code(call[0] as String, *call.drop(1).toTypedArray()))
        // Cancelling the waiting picker resolves it with null and frees the slot, so a new picker
        // can open and settle.
        assertEquals(null, device.answerPicker(null).let { (it as KhmdDevice.Outcome.Resolved).value })
        assertEquals(null, device.picked(null, "exportWorkspace"))
    }

    @Test
    fun sizeLimitsHold() {
        val device = KhmdDevice()
        // "# Big\n" is 6 bytes plus 5 MiB − 5 bytes of 'x', one byte over 5 MiB; dropLast(1)
        // leaves exactly 5 MiB, which create accepts, so the limit is inclusive.
        val over = "# Big\n" + "x".repeat(5 * 1024 * 1024 - 5)
        assertEquals("单篇文档不能超过 5 MB", device.fails("create", over))
        val name = device.docs("create", over.dropLast(1))["fileName"]
        // Each "中" is 3 bytes in UTF-8, so 2 Mi of them make 6 MiB: the limit counts bytes, not
        // characters.
        assertEquals("单篇文档不能超过 5 MB", device.fails("stageDraft", name, "中".repeat(2 * 1024 * 1024)))
        assertEquals("平台正文超过 5 MB，无法安全复制", device.fails("copyPlatformContent", "", over, null))
        val big = temp.newFile("big.md").apply { writeText(over) }
        assertEquals(KhmdDevice.Outcome.Waiting, device.call("KhmdDocuments", "importDocument", JSONArray(listOf(""))))
        // An imported file over the limit is refused after the picker answers, not when the picker
        // opens.
        assertEquals("单篇文档不能超过 5 MB", (device.answerPicker(big) as KhmdDevice.Outcome.Rejected).message)
        // 25 MiB plus one byte; the bytes are zeros, and the rejection is about size.
        val huge = temp.newFile("huge.png").apply { writeBytes(ByteArray(25 * 1024 * 1024 + 1)) }
        assertEquals(KhmdDevice.Outcome.Waiting, device.call("KhmdDocuments", "pickImage", JSONArray(listOf("original"))))
        assertEquals("单张图片不能超过 25 MB", (device.answerPicker(huge) as KhmdDevice.Outcome.Rejected).message)
        // None of the refused calls added a document.
        assertEquals(1, device.docs("list").items.size)
    }

    @Test
    fun aDraftOutlivesTheTrash() {
        val device = KhmdDevice()
        val name = device.docs("create", "# Saved")["fileName"] as String
        device.docs("stageDraft", name, "# Unsaved")
        device.docs("remove", name)
        // Removing the document also removes its draft file.
        assertFalse(device.file("drafts", name).exists())
        // Yet the trash lists the draft's title, and after restore read returns the draft text as
        // the content with recoveredDraft false.
        assertEquals("Unsaved", device.docs("listTrash").items.single()["title"])
        device.docs("restore", name)
        assertEquals(listOf("# Unsaved", false), device.docs("read", name).let { listOf(it["content"], it["recoveredDraft"]) })
        // A draft for a document that does not exist is refused.
        assertEquals("文档不存在", device.fails("stageDraft", "doc-00000000-0000-0000-0000-000000000000.md", "x"))
    }

    @Test
    fun maintenanceExpiresOldTrashAndUnreferencedImages() {
        val device = KhmdDevice()
        val day = 24L * 60 * 60 * 1000
        val now = System.currentTimeMillis()
        // Writes a file and backdates its modification time by age, which is what the cleanup goes
        // by.
        fun put(dir: String, name: String, text: String, age: Long) =
            device.file(dir, name).apply { parentFile!!.mkdirs(); writeText(text); setLastModified(now - age) }
        // Trash 31 days old is removed while trash 29 days old stays.
        val expired = put("trash", "doc-00000000-0000-0000-0000-000000000001.md", "# Old", 31 * day)
        val recent = put("trash", "doc-00000000-0000-0000-0000-000000000002.md", "# Recent", 29 * day)
        // Of the images, the one a document links to stays, the two-day-old unreferenced one goes,
        // and the new unreferenced one stays.
        val used = put("images", "img-1-00000001.png", "", 2 * day)
        val orphan = put("images", "img-1-00000002.png", "", 2 * day)
        val fresh = put("images", "img-1-00000003.png", "", 0)
        put("documents", "doc-00000000-0000-0000-0000-000000000003.md", "![u](images/${used.name})", 0)
        // listTrash is the only call before the existence check, so the cleanup has run by the
        // time it resolves.
        assertEquals(listOf("Recent"), device.docs("listTrash").items.map { it["title"] })
        assertEquals(listOf(false, true, true, false, true), listOf(expired, recent, used, orphan, fresh).map { it.exists() })
    }

    @Test
    fun folderRenameRefusesCollisionsAndRollsBack() {
        val device = KhmdDevice()
        device.docs("createFolder", "", "B")
        val first = device.docs("createInFolder", "# 1", "A")
        val second = device.docs("createInFolder", "# 2", "A")
        // "b" collides with "B" regardless of case, and renaming "A" to "a" counts as the same
        // name.
        assertEquals("目标文件夹已存在", device.fails("renameFolder", "A", "b"))
        assertEquals("请输入不同的文件夹名称", device.fails("renameFolder", "A", "a"))
        assertEquals("文件夹不存在", device.fails("renameFolder", "C", "D"))
        // The second document cannot be read: the first, already moved, goes back.
        device.file("documents", second["fileName"] as String).delete()
        device.fails("renameFolder", "A", "Z")
        // The failed rename moved everything back: folder A remains and the first document's path
        // is still under it.
        assertEquals(listOf("A", "B"), device.docs("listFolders").items.map { it["path"] })
        assertEquals("A/1.khmd", device.docs("read", first["fileName"])["summary"]["logicalPath"])
    }

    @Test
    fun tamperedBackupsAreRefusedAndLeaveNothingBehind() {
        val device = KhmdDevice()
        device.docs("createInFolder", "# Doc", "f")
        val backup = File(temp.root, "w.zip")
        // Exports the workspace to a real zip that each case then alters.
        device.picked(backup, "exportWorkspace")
        val entries = ZipFile(backup).use { zip -> zip.entries().toList().associate { it.name to zip.getInputStream(it).readBytes() } }
        val manifest = JSONObject(String(entries.getValue("manifest.json")))
        // Copies the manifest and entries, lets change edit them, writes the edited manifest back
        // and zips it all into a new temp file, so each case differs from the valid backup in one
        // way.
        fun variant(change: (JSONObject, MutableMap<String, ByteArray>) -> Unit): File {
            val copy = JSONObject(manifest.toString())
            val files = entries.toMutableMap()
            change(copy, files)
            files["manifest.json"] = copy.toString().toByteArray()
            return temp.newFile().apply {
                ZipOutputStream(outputStream()).use { zip -> files.forEach { (name, bytes) -> zip.putNextEntry(ZipEntry(name)); zip.write(bytes) } }
            }
        }
        val document = manifest.getJSONArray("entries").getJSONObject(0)
        val png = image(temp.newFile("i.png"), 4, 4).readBytes()
        // Changing a document's bytes while its recorded hash stays the same is refused with an
        // empty message.
        val cases = mapOf(
            "" to variant { _, files -> files["documents/f/Doc.khmd"] = "# Dog".toByteArray() },
            "备份项目哈希无效" to variant { m, _ -> m.getJSONArray("entries").getJSONObject(0).put("sha256", "zz") },
            "备份包含非 Markdown 文档" to variant { m, _ -> m.getJSONArray("entries").getJSONObject(0).put("path", "f/Doc.txt") },
            "备份路径无效" to variant { m, _ -> m.getJSONArray("entries").getJSONObject(0).put("path", "/") },
            "备份项目不完整" to variant { _, files -> files.remove(document.getString("zipPath")) },
            "图片格式无法解码" to variant { m, files ->
                for ((name, bytes) in listOf("img-1-0000000a.png" to png, "img-1-0000000b.png" to ByteArray(9))) {
                    // One valid PNG and one 9-byte file of zeros, both with correct sizes and
                    // hashes, so only decoding can catch the second.
                    files["assets/images/$name"] = bytes
                    val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
                    m.getJSONArray("entries").put(JSONObject().put("kind", "image").put("path", "images/$name").put("zipPath", "assets/images/$name").put("size", bytes.size).put("sha256", sha))
                }
                // New folders are listed as well, to show they are not left behind when the import
                // fails.
                m.put("folders", JSONArray(listOf("f", "new/deep")))
            },
        )
        for ((message, zip) in cases) {
            assertEquals(KhmdDevice.Outcome.Waiting, device.call("KhmdDocuments", "importWorkspace"))
            // Every case ends as a WORKSPACE_IMPORT_FAILED rejection with its own message.
            assertEquals(KhmdDevice.Outcome.Rejected("WORKSPACE_IMPORT_FAILED", message), device.answerPicker(zip))
        }
        // Nothing from any refused import stays: not the new/deep folder, not the valid PNG, not
        // the altered document.
        assertEquals(listOf("f/Doc.khmd"), device.docs("list").items.map { it["logicalPath"] })
        assertEquals(listOf("f"), device.docs("listFolders").items.map { it["path"] })
        assertEquals(listOf<Any>(), device.docs("listImageAssets"))
        // Each import's thread deletes its staging folder just after it has settled the promise.
        val staging = device.application.cacheDir.resolve("khmd-workspace-restore")
        // Waits up to 100 × 50 ms, five seconds, for the staging folder to empty.
        repeat(100) { if (!staging.list().isNullOrEmpty()) Thread.sleep(50) }
        assertTrue(staging.list().isNullOrEmpty())
    }
}
