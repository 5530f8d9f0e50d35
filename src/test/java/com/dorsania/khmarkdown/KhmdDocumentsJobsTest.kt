/*
 * Drives the KhmdDocuments module under Robolectric by calling its methods through a KhmdDevice
 * the way the JavaScript side does, then asserting on what each call resolves or rejects with and
 * on the files it leaves under filesDir. The top-level helpers shape that path: docs and fails
 * unwrap a Resolved or Rejected outcome, picked runs the two-step exchange in which a call waits
 * until answerPicker supplies a file, and get and items let tests read the untyped maps and lists
 * the bridge returns. image writes real PNG, WebP or JPEG files for the image tests, and each test
 * creates its own KhmdDevice.
 */
package com.dorsania.khmarkdown

import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import com.dorsania.khmarkdown.start.KhmdDevice
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Calls KhmdDocuments.[method] as the JavaScript side does and returns what it resolved with. */
fun KhmdDevice.docs(method: String, vararg args: Any?): Any? =
    when (val outcome = call("KhmdDocuments", method, JSONArray(args.toList()))) {
        is KhmdDevice.Outcome.Resolved -> outcome.value
        else -> throw AssertionError("$method settled with $outcome")
    }

/** The message KhmdDocuments.[method] rejected with. */
fun KhmdDevice.fails(method: String, vararg args: Any?): String? =
    (call("KhmdDocuments", method, JSONArray(args.toList())) as KhmdDevice.Outcome.Rejected).message

/** Calls a picker method, then answers the picker with [file] (null cancels). */
fun KhmdDevice.picked(file: File?, method: String, vararg args: Any?): Any? {
    // A picker method must not settle on its own; it stays Waiting until answerPicker answers it,
    // and anything but Resolved after that fails the test with the outcome in the message.
    assertEquals(KhmdDevice.Outcome.Waiting, call("KhmdDocuments", method, JSONArray(args.toList())))
    return answerPicker(file).let { (it as? KhmdDevice.Outcome.Resolved ?: throw AssertionError("$method settled with $it")).value }
}

/**
 * Bridge values arrive as Any?, so chains such as read(...)["summary"]["logicalPath"] rest on this
 * cast; a value that is not a map, or null, fails the cast and so fails the test.
 */
@Suppress("UNCHECKED_CAST")
operator fun Any?.get(key: String): Any? = (this as Map<String, Any?>)[key]
/**
 * Same idea for lists: a result that is not a list fails the cast, which doubles as a type
 * assertion.
 */
val Any?.items: List<*> get() = this as List<*>
/**
 * Path parts are joined with '/' under filesDir, so file("documents", name) is
 * filesDir/documents/name; tests use it to inspect or plant files in the documents, trash, drafts
 * and images folders directly.
 */
fun KhmdDevice.file(vararg path: String) = File(application.filesDir, path.joinToString("/"))
/**
 * Reads every byte of a content URI, such as a share or preview URI, through the app's
 * ContentResolver; a null stream fails the test through the !!.
 */
fun KhmdDevice.open(uri: Uri) = application.contentResolver.openInputStream(uri)!!.use { it.readBytes() }

/** An image made in code: left half red, right half blue, with an EXIF orientation for JPEG. */
fun image(file: File, width: Int, height: Int, orientation: Int? = null): File {
    // ARGB_8888 keeps the pure red and blue exact before compression, so later checks can tell the
    // halves apart.
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(Color.RED)
    // Columns from width / 2 onward turn blue: for width 640 that is columns 320 to 639, and for
    // an odd width such as 5 it is columns 2 to 4.
    for (x in width / 2 until width) for (y in 0 until height) bitmap.setPixel(x, y, Color.BLUE)
    // Only the extension picks the format; jpg and any other extension fall through to JPEG.
    val format = when (file.extension) {
        "png" -> Bitmap.CompressFormat.PNG
        "webp" -> Bitmap.CompressFormat.WEBP_LOSSLESS
        else -> Bitmap.CompressFormat.JPEG
    }
    // Quality 90 matters for the lossy JPEG output; PNG ignores the quality value.
    file.outputStream().use { bitmap.compress(format, 90, it) }
    // The EXIF tag is added after the image is written by rewriting the file's attributes in
    // place, and only when an orientation is given.
    orientation?.let { ExifInterface(file.absolutePath).run { setAttribute(ExifInterface.TAG_ORIENTATION, "$it"); saveAttributes() } }
    return file
}

/** One test per KhmdDocuments job of JOBS.md, called through the module the host created. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KhmdDocumentsJobsTest {
    /**
     * Supplies picker source files and export targets; JUnit deletes them after each test.
     */
    @get:Rule val temp = TemporaryFolder()

    @Test
    fun listReconcilesTheIndexWithTheFiles() {
        val device = KhmdDevice()
        assertEquals(listOf<Any>(), device.docs("list"))
        assertEquals(listOf<Any>(), device.docs("listTrash"))
        // Files the index does not know yet (an older version's, or written before a crash).
        device.file("documents").mkdirs(); device.file("trash").mkdirs()
        // Written straight to disk, bypassing the index; list must find them and derive each
        // logical path from the heading, so "# 旧文档" becomes "旧文档.khmd".
        device.file("documents", "doc-00000000-0000-0000-0000-000000000001.md").writeText("# 旧文档\n")
        device.file("trash", "doc-00000000-0000-0000-0000-000000000002.md").writeText("# 旧废稿\n")
        val listed = device.docs("list").items.single()
        assertEquals("旧文档.khmd", listed["logicalPath"])
        assertEquals("旧废稿", device.docs("listTrash").items.single()["title"])
    }

    @Test
    fun createMakesDocumentsAtTheRootAndInNestedFolders() {
        val device = KhmdDevice()
        // The logical path comes from the first heading; a second document with the same title
        // gets a "-1" suffix rather than taking the existing path.
        assertEquals("Hello.khmd", device.docs("create", "# Hello")["logicalPath"])
        assertEquals("Hello-1.khmd", device.docs("create", "# Hello\nagain")["logicalPath"])
        // Missing parent folders are created along the way, so listFolders then reports both "a"
        // and "a/b".
        assertEquals("a/b/Nested.khmd", device.docs("createInFolder", "## Nested", "a/b")["logicalPath"])
        assertEquals(listOf("a", "a/b"), device.docs("listFolders").items.map { it["path"] })
    }

    @Test
    fun readPrefersAStagedDraftUntilSave() {
        val device = KhmdDevice()
        val name = device.docs("create", "# Note\nsaved")["fileName"]
        // The staged draft is kept apart from the saved file: read returns it with recoveredDraft
        // true until save writes new text, after which read returns the saved text with the flag
        // false.
        assertEquals(true, device.docs("stageDraft", name, "# Note\ndraft"))
        val read = device.docs("read", name)
        assertEquals(listOf("# Note\ndraft", true), listOf(read["content"], read["recoveredDraft"]))
        assertEquals("Note 2", device.docs("save", name, "# Note 2\nsaved")["title"])
        assertEquals(listOf("# Note 2\nsaved", false), device.docs("read", name).let { listOf(it["content"], it["recoveredDraft"]) })
    }

    @Test
    fun renameKeepsThePathAndMoveRewritesImageLinks() {
        val device = KhmdDevice()
        // The link is relative to a/b, hence the two "../" steps up to the images folder.
        val name = device.docs("createInFolder", "# Trip\n![p](../../images/img-1-0123abcd.png)", "a/b")["fileName"] as String
        // Rename trims the spaces and newline and changes the title and the last path part, but
        // the folder and the fileName on disk stay, since the same name is used below.
        assertEquals(listOf("旅行", "a/b/Trip.khmd"), device.docs("rename", name, " 旅行\n").let { listOf(it["title"], it["logicalPath"]) })
        // Moving rewrites relative image links for the new depth: at the root the link is
        // images/..., one folder down it is ../images/....
        assertEquals("旅行.khmd", device.docs("moveDocument", name, "")["logicalPath"])
        assertEquals("# Trip\n![p](images/img-1-0123abcd.png)", device.file("documents", name).readText())
        assertEquals("a/旅行.khmd", device.docs("moveDocument", name, "a")["logicalPath"])
        assertTrue(device.file("documents", name).readText().endsWith("(../images/img-1-0123abcd.png)"))
    }

    @Test
    fun foldersAreCreatedRenamedAndDeleted() {
        val device = KhmdDevice()
        // An empty parent string means the root.
        assertEquals("笔记", device.docs("createFolder", "", "笔记")["name"])
        assertEquals("笔记/日常", device.docs("createFolder", "笔记", "日常")["path"])
        val name = device.docs("createInFolder", "# Day", "笔记/日常")["fileName"]
        // Renaming a folder also moves its subfolder and the documents inside, as the next two
        // assertions show.
        assertEquals("Notes", device.docs("renameFolder", "笔记", "Notes")["path"])
        assertEquals(listOf("Notes", "Notes/日常"), device.docs("listFolders").items.map { it["path"] })
        assertEquals("Notes/日常/Day.khmd", device.docs("list").items.single()["logicalPath"])
        // The result counts the documents sent to the trash: here the one in Notes/日常.
        assertEquals(1, device.docs("deleteFolder", "Notes"))
        assertEquals(listOf(name), device.docs("listTrash").items.map { it["fileName"] })
        assertEquals(listOf<Any>(), device.docs("listFolders"))
    }

    @Test
    fun searchFindsTitlePathAndContent() {
        val device = KhmdDevice()
        device.docs("createInFolder", "# Harbor\nships", "lighthouse")
        device.docs("create", "# Lighthouse")
        device.docs("create", "# Coast\nthe old lighthouse keeper")
        // Matching ignores case: "LIGHTHOUSE" hits one title, one folder path and one body. The
        // sort fixes the order of kinds because the result order is not asserted.
        val found = device.docs("searchDocuments", "LIGHTHOUSE", "", true).items
        assertEquals(listOf("title", "path", "content"), found.map { it["matchKind"] }.sortedBy { listOf("title", "path", "content").indexOf(it) })
        // The snippet carries the heading, then a space, then the matching line.
        assertEquals("the old lighthouse keeper", found.single { it["matchKind"] == "content" }["snippet"].toString().substringAfter("Coast "))
        // With "lighthouse" as the folder only Harbor matches, though "s" also occurs in Coast and
        // Lighthouse.
        assertEquals(listOf("Harbor"), device.docs("searchDocuments", "s", "lighthouse", false).items.map { it["title"] })
        // A query of only spaces returns an empty list rather than every document.
        assertEquals(listOf<Any>(), device.docs("searchDocuments", "  ", "", true))
    }

    @Test
    fun trashRemovesRestoresAndPurges() {
        val device = KhmdDevice()
        val kept = device.docs("createInFolder", "# Kept", "x")["fileName"]
        val gone = device.docs("create", "# Gone")["fileName"]
        device.docs("remove", kept); device.docs("remove", gone)
        assertEquals(setOf(kept, gone), device.docs("listTrash").items.map { it["fileName"] }.toSet())
        // Restore puts the document back in the folder it came from, x.
        assertEquals("x/Kept.khmd", device.docs("restore", kept)["logicalPath"])
        // Purge deletes for good, so restoring the purged name fails below.
        assertEquals(true, device.docs("purge", gone))
        assertEquals(listOf<Any>(), device.docs("listTrash"))
        assertEquals(listOf(kept), device.docs("list").items.map { it["fileName"] })
        assertTrue(device.fails("restore", gone)!!.contains("回收站中的文档不存在"))
    }

    @Test
    fun settingsAreSavedWithinTheirBounds() {
        val device = KhmdDevice()
        // The defaults a fresh device reports before any save.
        assertEquals(mapOf("theme" to "system", "fontSize" to 16, "lineHeight" to 1.67, "previewWidth" to 680), device.docs("readSettings"))
        // "neon" is not accepted and falls back to "system"; 30.7 is capped at 22 and 100 is
        // raised to 480, while 1.8 is within bounds and kept.
        val asked = JSONObject(mapOf("theme" to "neon", "fontSize" to 30.7, "lineHeight" to 1.8, "previewWidth" to 100))
        device.docs("saveSettings", asked)
        assertEquals(mapOf("theme" to "system", "fontSize" to 22, "lineHeight" to 1.8, "previewWidth" to 480), device.docs("readSettings"))
    }

    @Test
    fun importExportShareAndCopyGoThroughTheSystem() {
        val device = KhmdDevice()
        // The leading BOM is dropped on import: the exported file below starts with "# 导入".
        val source = temp.newFile("in.md").apply { writeText("\uFEFF# 导入\nbody") }
        val imported = device.picked(source, "importDocument", "收件")
        assertEquals("收件/导入.khmd", imported["logicalPath"])
        // A cancelled picker resolves with null instead of rejecting.
        assertEquals(null, device.picked(null, "importDocument", ""))

        // The suggested file name is cleaned: " 计划: 本周?. " is trimmed, ':' and '?' become '_', the
        // trailing dot goes, and ".md" is added, giving "计划_ 本周_.md".
        assertEquals(KhmdDevice.Outcome.Waiting, device.call("KhmdDocuments", "exportDocument", JSONArray(listOf(imported["fileName"], " 计划: 本周?. "))))
        assertEquals("计划_ 本周_.md", device.openPicker()!!.getStringExtra(Intent.EXTRA_TITLE))
        val target = File(temp.root, "out.md")
        // Export resolves with the content URI of the place it wrote to.
        assertTrue((device.answerPicker(target) as KhmdDevice.Outcome.Resolved).value.toString().startsWith("content://"))
        assertEquals("# 导入\nbody", target.readText())

        // Sharing starts a chooser whose wrapped intent carries a FileProvider URI named after the
        // given title, percent-encoded, with the document's text.
        assertEquals(true, device.docs("shareDocument", imported["fileName"], "导入"))
        val chooser = shadowOf(device.application).nextStartedActivity
        @Suppress("DEPRECATION")
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://com.dorsania.khmarkdown.fileprovider/share/%E5%AF%BC%E5%85%A5.md", uri.toString())
        assertEquals("# 导入\nbody", String(device.open(uri)))

        // The plain text and the HTML both land in one clipboard item under a fixed label.
        assertEquals(true, device.docs("copyPlatformContent", "", "plain", "<b>rich</b>"))
        val clip = device.application.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals(listOf("khMarkdown 平台内容", "plain", "<b>rich</b>"), listOf(clip.description.label, clip.getItemAt(0).text, clip.getItemAt(0).htmlText))
    }

    @Test
    fun imagesArePickedCapturedResolvedListedAndDeleted() {
        val device = KhmdDevice()
        val png = device.picked(image(temp.newFile("d.png"), 640, 480), "pickImage", "original")
        assertEquals(listOf("image/png", 640, 480, false), listOf(png["mimeType"], png["width"], png["height"], png["optimized"]))
        // Optimized output scales the long side down to 2048: 4096 x 100 halves to 2048 x 50, and
        // PNG stays PNG.
        val pngOptimized = device.picked(image(temp.newFile("e.png"), 4096, 100), "pickImage", "optimized")
        assertEquals(listOf("image/png", 2048, 50, true), listOf(pngOptimized["mimeType"], pngOptimized["width"], pngOptimized["height"], pngOptimized["optimized"]))
        val webp = device.picked(image(temp.newFile("w.webp"), 64, 48), "pickImage", "optimized")
        assertTrue(webp["markdownPath"].toString().endsWith(".webp") && webp["mimeType"] == "image/webp")
        // 3000 x 2000 stored sideways: the EXIF tag says to rotate 90 degrees to view it.
        val photo = image(temp.newFile("p.jpg"), 3000, 2000, ExifInterface.ORIENTATION_ROTATE_90)
        val original = device.picked(photo, "pickImage", "original")
        assertEquals(listOf(3000, 2000, photo.length().toDouble()), listOf(original["width"], original["height"], original["size"]))
        val optimized = device.picked(photo, "pickImage", "optimized")
        // Optimized mode first applies the rotation, giving 2000 x 3000 upright, then scales the
        // long side to 2048: 2000 x 2048 / 3000 = 1365.3, reported as 1365.
        assertEquals(listOf("image/jpeg", 1365, 2048, true), listOf(optimized["mimeType"], optimized["width"], optimized["height"], optimized["privacyCleaned"]))
        // Upright: the photo's left (red) half is now on top.
        val bytes = device.open(Uri.parse(optimized["previewUri"] as String))
        val upright = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // A 90 degree clockwise turn puts the left column on top, so a pixel near the top is red
        // and one near the bottom is blue.
        assertTrue(Color.red(upright.getPixel(680, 100)) > 200 && Color.blue(upright.getPixel(680, 1900)) > 200)

        // A capture is optimized too: the same photo comes out 2048 high.
        val camera = device.picked(photo, "captureImage")
        assertEquals(2048, camera["height"])
        assertEquals(null, device.picked(null, "captureImage"))
        // resolveImageAsset maps the markdown path back to the same preview URI, whose bytes match
        // the reported size.
        val uri = device.docs("resolveImageAsset", camera["markdownPath"]) as String
        assertEquals(camera["previewUri"], uri)
        assertTrue(device.open(Uri.parse(uri)).size == (camera["size"] as Double).toInt())
        device.docs("create", "![x](${png["markdownPath"]})")
        val listed = device.docs("listImageAssets").items
        // Six assets: png, pngOptimized, webp, original, optimized and camera; the cancelled
        // capture added none.
        assertEquals(6, listed.size)
        // Referenced by the document and by its revision snapshot.
        assertEquals(2, listed.single { it["markdownPath"] == png["markdownPath"] }["referenceCount"])
        // An unreferenced image can be deleted, a referenced one is refused, and a deleted one no
        // longer resolves.
        assertEquals(true, device.docs("deleteImageAsset", original["markdownPath"]))
        assertTrue(device.fails("deleteImageAsset", png["markdownPath"])!!.contains("仍被"))
        assertTrue(device.fails("resolveImageAsset", original["markdownPath"])!!.contains("不存在"))

        // downloadRemoteImage takes only HTTPS to public addresses; none can be reached here.
        assertEquals("仅支持 HTTPS 图片网址", device.fails("downloadRemoteImage", "http://example.com/a.png", "original"))
        // Loopback, private ranges and IPv6 loopback are refused by address, by host name and in
        // bracket form alike.
        for (host in listOf("127.0.0.1", "localhost", "10.1.2.3", "192.168.1.1", "[::1]"))
            assertEquals("图片网址不能指向本机、内网或保留地址", device.fails("downloadRemoteImage", "https://$host/a.png", "original"))
        // Any port other than the standard HTTPS one is refused, even on a public host.
        assertEquals("图片网址只允许标准 HTTPS 端口", device.fails("downloadRemoteImage", "https://example.com:8443/a.png", "original"))
    }
}
