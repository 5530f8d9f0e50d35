/*
 * Drives the app through KhmdDevice plugin calls in two flows. In the first, share intents wait in
 * a queue until consumeSharedItem turns each one into an inbox document. In the second, the
 * workspace is exported to a zip and imported back. The archive lives under target in the working
 * directory, outside the per-test TemporaryFolder. NAME_ASCENDING runs backupA before backupB and
 * backupC, so those two read what backupA wrote and fail with a clear message if it is missing.
 */
package com.dorsania.khmarkdown

import android.content.Intent
import android.net.Uri
import com.dorsania.khmarkdown.start.KhmdDevice
import java.io.File
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Sharing into the app (job 2) and the workspace backup (job 13). Each test has a fresh app data
 * directory, so the backup made by backupA is restored by backupB and backupC in other apps.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class KhmdShareAndBackupTest {
    @get:Rule val temp = TemporaryFolder()
    /**
     * This file outlives each test and each fresh app data directory.
     */
    private val backup = File(System.getProperty("user.dir"), "target/khmd-test-workspace.khmd.zip")

    @Test
    fun sharesAtLaunchAndLaterBecomeInboxDocuments() {
        val png = image(temp.newFile("图.png"), 40, 30)
        // The launch intent carries a title, text with a URL and one PNG; share() then queues a
        // second item with no title and no images.
        val device = KhmdDevice(KhmdDevice.shareIntent("好文章", "值得一读 https://example.com/p/1", listOf(png)))
        device.share(KhmdDevice.shareIntent(null, "只有一句话", listOf()))
        val first = device.docs("consumeSharedItem")
        assertEquals("收集箱/好文章.khmd", first["logicalPath"])
        val content = device.docs("read", first["fileName"])["content"] as String
        // The URL leaves the body for a source line after it. The image link goes from the inbox
        // folder one level up into images, with a generated name of digits and eight hex
        // characters.
        val expected = Regex("# 好文章\n\n值得一读\n\n来源：https://example.com/p/1\n\n!\\[图]\\(<\\.\\./(images/img-\\d+-[0-9a-f]{8}\\.png)>\\)\n")
        val image = expected.matchEntire(content)!!.groupValues[1]
        // The stored asset keeps the 40 px width of the shared PNG.
        assertEquals(40, device.docs("listImageAssets").items.single { it["markdownPath"] == image }["width"])
        // With no title, the text itself names the document; once the queue is empty it yields
        // null.
        assertEquals(listOf("只有一句话", "收集箱/只有一句话.khmd"), device.docs("consumeSharedItem").let { listOf(it["title"], it["logicalPath"]) })
        assertEquals(null, device.docs("consumeSharedItem"))
        // Another app's file Uri into this app's own files is not read.
        val own = File(device.application.filesDir, "documents/${device.docs("create", "# 私密")["fileName"]}")
        device.share(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(own)))
        assertEquals(null, device.docs("consumeSharedItem"))
        // Only the inbox folder exists, so the file Uri left neither a document nor a folder.
        assertEquals(listOf("收集箱"), device.docs("listFolders").items.map { it["path"] })
    }

    @Test
    fun backupA_exportsNestedFoldersImagesAndADuplicateTitle() {
        val device = KhmdDevice()
        // The image is picked in original form; its markdownPath is linked from two folders deep,
        // hence ../../.
        val png = device.picked(image(temp.newFile("a.png"), 40, 30), "pickImage", "original")
        device.docs("createInFolder", "# 计划\n![a](../../${png["markdownPath"]})", "工作/项目")
        // A second document with the same title in the same folder.
        device.docs("createInFolder", "# 计划\n第二份", "工作/项目")
        device.docs("createInFolder", "# 日记", "工作")
        device.docs("createFolder", "", "空文件夹")
        // Clears an earlier run's archive before export writes to it.
        backup.delete()
        val stats = device.picked(backup, "exportWorkspace")
        // The three folders are 工作, 工作/项目 and 空文件夹, matching what backupB lists after restore.
        assertEquals(listOf(3, 1, 3), listOf(stats["documents"], stats["images"], stats["folders"]))
        val names = ZipFile(backup).use { zip -> zip.entries().toList().map { it.name } }
        // manifest.json must be the first entry and the rest match as a set. The duplicate title
        // is stored as 计划-1, and the empty folder has no entry of its own.
        assertEquals("manifest.json", names.first())
        assertEquals(
            setOf("documents/工作/项目/计划.khmd", "documents/工作/项目/计划-1.khmd", "documents/工作/日记.khmd", "assets/${png["markdownPath"]}"),
            names.drop(1).toSet(),
        )
    }

    @Test
    fun backupB_restoresIntoAFreshApp() {
        assertTrue("backupA makes the backup", backup.isFile)
        val device = KhmdDevice()
        val stats = device.picked(backup, "importWorkspace")
        // A fresh app has nothing to collide with, so conflicts is 0.
        assertEquals(listOf(3, 1, 3, 0), listOf(stats["documents"], stats["images"], stats["folders"], stats["conflicts"]))
        assertEquals(listOf("工作", "工作/项目", "空文件夹"), device.docs("listFolders").items.map { it["path"] })
        val byPath = device.docs("list").items.associate { it["logicalPath"] to it["fileName"] }
        assertEquals(setOf("工作/项目/计划.khmd", "工作/项目/计划-1.khmd", "工作/日记.khmd"), byPath.keys)
        val image = device.docs("listImageAssets").items.single()
        // The link is unchanged and still resolves, because the asset comes back under the same
        // markdownPath.
        assertEquals("# 计划\n![a](../../${image["markdownPath"]})", device.docs("read", byPath["工作/项目/计划.khmd"])["content"])
    }

    @Test
    fun backupC_restoresBesideADocumentAtTheSamePath() {
        assertTrue("backupA makes the backup", backup.isFile)
        val device = KhmdDevice()
        // Takes the path 工作/项目/计划.khmd before the import.
        val mine = device.docs("createInFolder", "# 计划\n本机", "工作/项目")["fileName"]
        assertEquals(1, device.picked(backup, "importWorkspace")["conflicts"])
        val paths = device.docs("list").items.map { it["logicalPath"] as String }
        assertEquals(4, paths.size)
        // The imported 计划 is kept under a suffix of eight and six digits instead of replacing the
        // local one; the four paths are this device's document plus the three restored.
        assertTrue(paths.any { Regex("工作/项目/计划-恢复副本-\\d{8}-\\d{6}\\.khmd").matches(it) })
        // The local document's content is untouched.
        assertEquals("# 计划\n本机", device.docs("read", mine)["content"])
    }
}
