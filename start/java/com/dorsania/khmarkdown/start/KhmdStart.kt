package com.dorsania.khmarkdown.start

import android.content.Intent
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.services.KhmdStandIns
import kotlin.system.exitProcess

/**
 * The start: Android (Robolectric) creates MainApplication and launches MainActivity, then this
 * plays the JavaScript side line by line, from a file or standard input:
 *
 *   KhmdDocuments.create ["# Hello"]   calls that @ReactMethod and prints what it settles with
 *   @pick /path/file                    answers the open picker or camera with a file of this machine
 *   @cancel                             cancels the open picker or camera
 *   @share {"subject":"…","text":"…","files":["/path/a.png"]}   shares into the running app
 *   @online                             the device goes online, so queued sync work runs
 *   @wait-sync                          waits until queued sync work has finished
 *   @browse                             the user's browser opens the page the app showed
 *   @release /path/app.apk              puts a stable release file on the stand-in website (its downloadUrl, size, sha256)
 *   @desktop OBJECT_ID [ASSET_ID ...]   the desktop app opens that document (the relay's active document)
 *   note = KhmdDocuments.create ["# A"] keeps what the call settled with as "note";
 *   KhmdDocuments.read ["$note.fileName"]   later lines then use its fields, as the UI does
 *
 * Arguments: [script] [--share JSON] (the app is then launched by that share), or --services,
 * which only runs the account service and relay stand-ins until stopped. A session starts them at
 * its first KhmdSync call or @online unless another process on this machine already serves them.
 */
object KhmdStart {
    @JvmStatic
    fun main(args: Array<String>) {
        var index = 0
        while (index < args.size) {
            when (val arg = args[index++]) {
                "--share" -> System.setProperty("khmd.start.share", args[index++])
                "--services" -> {
                    KhmdStandIns.start()
                    println("stand-ins running: https://account.example/app, https://relay.example/sync")
                    Thread.currentThread().join()
                }
                else -> System.setProperty("khmd.start.script", arg)
            }
        }
        val result = JUnitCore().run(KhmdStartSession::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KhmdStartSession {
    @Test
    fun session() {
        val launch = System.getProperty("khmd.start.share")?.let(::shareIntent)
        val device = KhmdDevice(launch)
        println("khMarkdown started: ${device.activity.componentName.className}")
        val script = System.getProperty("khmd.start.script")
        val lines = if (script != null) File(script).bufferedReader() else System.`in`.bufferedReader()
        lines.useLines { all ->
            all.map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
                println("> $line")
                val name = Regex("^(\\w+)\\s*=\\s*").find(line)
                val call = Regex("\\$(\\w+)\\.(\\w+)").replace(line.substring(name?.range?.last?.plus(1) ?: 0)) {
                    (kept[it.groupValues[1]] as? Map<*, *>)?.get(it.groupValues[2])?.toString() ?: it.value
                }
                last = null
                println(runCatching { run(device, call) }.getOrElse { "error harness: ${it.message}" })
                device.openedInstaller()?.let { println("installer opened: ${it.action} ${it.data} ${it.type}") }
                name?.let { kept[it.groupValues[1]] = last }
            }
        }
    }

    private val kept = mutableMapOf<String, Any?>()
    private var last: Any? = null

    private var services: Boolean = false

    /** The account service and relay stand-ins, started here unless another session serves them. */
    private fun useServices() {
        if (services) return
        services = true
        try {
            KhmdStandIns.start()
            println("stand-ins started: https://account.example/app, https://relay.example/sync")
        } catch (_: java.net.BindException) {
            println("stand-ins: using the ones another process runs")
        }
    }

    private fun run(device: KhmdDevice, line: String): String {
        val command = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        if (command.startsWith("KhmdSync") || command in setOf("@online", "@release", "@desktop")) useServices()
        return when (command) {
            "@pick" -> show(device, device.answerPicker(File(rest)))
            "@cancel" -> show(device, device.answerPicker(null))
            "@share" -> device.share(shareIntent(rest)).let { "shared" }
            "@online" -> device.online().let { "online" }
            "@wait-sync" -> device.waitForSync().let { "sync work finished" }
            "@browse" -> "opened ${device.browse()}"
            "@release" -> File(rest).readBytes().let { bytes ->
                val account = KhmdStandIns.start().account.also { it.releaseFiles[File(rest).name] = bytes }
                val sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
                show(device, KhmdDevice.Outcome.Resolved(mapOf("downloadUrl" to "${account.origin}/releases/${File(rest).name}", "size" to bytes.size, "sha256" to sha256)))
            }
            "@desktop" -> rest.split(' ').let { device.desktopOpens(it[0], it.drop(1)) }.let { "desktop shows $rest" }
            else -> {
                val module = command.substringBefore('.')
                val method = command.substringAfter('.')
                show(device, device.call(module, method, if (rest.isEmpty()) JSONArray() else JSONArray(rest)))
            }
        }
    }

    private fun show(device: KhmdDevice, outcome: KhmdDevice.Outcome): String = when (outcome) {
        is KhmdDevice.Outcome.Resolved -> KhmdDevice.json(outcome.value.also { last = it })
        is KhmdDevice.Outcome.Rejected -> "error ${outcome.code}: ${outcome.message}"
        KhmdDevice.Outcome.Waiting -> device.openPicker().let { picker ->
            "waiting for the user: ${picker?.action}" + (picker?.getStringExtra(Intent.EXTRA_TITLE)?.let { " (suggested name: $it)" } ?: "")
        }
    }

    private fun shareIntent(json: String) = JSONObject(json).let { share ->
        val files = share.optJSONArray("files") ?: JSONArray()
        KhmdDevice.shareIntent(
            share.optString("subject").ifEmpty { null },
            share.optString("text").ifEmpty { null },
            (0 until files.length()).map { File(files.getString(it)) },
        )
    }
}
