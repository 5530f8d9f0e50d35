package com.dorsania.khmarkdown.start

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.pm.Signature
import android.content.pm.SigningDetails
import android.content.pm.SigningInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.dorsania.khmarkdown.KhmdSyncWorker
import com.dorsania.khmarkdown.MainActivity
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import java.io.File
import java.net.URL
import java.security.KeyStore
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The device that the start and the tests drive: Android (Robolectric) has created MainApplication;
 * this launches MainActivity, then plays the JavaScript side, the system pickers, the camera app,
 * the browser and the network as a phone's user would.
 */
class KhmdDevice(launchIntent: Intent? = null) {
    /** What a call settled with: a value, a rejection, or nothing yet because a picker is open. */
    sealed class Outcome {
        data class Resolved(val value: Any?) : Outcome()
        data class Rejected(val code: String?, val message: String?) : Outcome()
        object Waiting : Outcome()
    }

    private class JsPromise : Promise {
        val settled = CountDownLatch(1)
        @Volatile var outcome: Outcome = Outcome.Waiting

        override fun resolve(value: Any?) = settle(Outcome.Resolved(plain(value)))
        override fun reject(code: String?, message: String?) = settle(Outcome.Rejected(code, message))
        override fun reject(code: String?, message: String?, throwable: Throwable?) = reject(code, message)

        private fun settle(value: Outcome) {
            if (settled.count == 0L) throw IllegalStateException("promise settled twice")
            outcome = value
            settled.countDown()
        }
    }

    // The document provider is there before MainActivity starts, so a launch share's files open.
    val application = run {
        // WorkManager keeps its instance in statics, which outlive a Robolectric test: the instance an
        // earlier test's app made would run this app's work with that app's files. It is dropped
        // before the application is created (robolectric.properties: lazyApplication=ON), so this
        // app's WorkManager starts on demand for this app, as on a phone.
        val earlier = listOf("sDefaultInstance", "sDelegatedInstance").mapNotNull {
            val field = WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }
            (field.get(null) as WorkManagerImpl?).also { field.set(null, null) }
        }
        RuntimeEnvironment.getApplication().also {
            // The earlier app is gone; its work must not run when this phone goes online.
            earlier.forEach { workManager -> runCatching { workManager.cancelAllWork().result.get() } }
            KhmdPickedFiles.install()
        }
    }
    private val controller: ActivityController<MainActivity> = Robolectric.buildActivity(
        MainActivity::class.java,
        launchIntent ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
    ).setup()
    val activity: MainActivity get() = controller.get()
    private var waiting: JsPromise? = null

    init {
        // A phone has a camera app that answers ACTION_IMAGE_CAPTURE.
        val camera = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = "com.android.camera"
                name = "com.android.camera.Camera"
                applicationInfo = application.applicationInfo
            }
        }
        shadowOf(application.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        // It has a package installer that opens an APK (ACTION_VIEW of an APK's content Uri).
        val installer = ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart")
        shadowOf(application.packageManager).addActivityIfNotPresent(installer)
        shadowOf(application.packageManager).addIntentFilterForActivity(installer,
            IntentFilter(Intent.ACTION_VIEW, APK_TYPE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        // A phone holds the installed app's signing certificate; here the app is signed with the
        // certificate of the stand-ins' key store (khmd.stub.keystore, alias stub).
        shadowOf(application.packageManager).getInternalMutablePackageInfo(application.packageName).signingInfo =
            SigningInfo(SigningDetails.SignatureSchemeVersion.SIGNING_BLOCK_V3, listOf(Signature(signingCertificate())), null, null)
        // A phone has one app data directory per process; each Robolectric test has its own, so
        // the FileProvider roots cached by an earlier test in this JVM are dropped.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** Calls a @ReactMethod by name as the JavaScript side does and waits until it settles. */
    fun call(module: String, method: String, arguments: JSONArray = JSONArray(), timeoutSeconds: Long = 180): Outcome =
        begin(module, method, arguments)(timeoutSeconds)

    /** Calls without waiting, as the JavaScript side fires a call before the last one settled; the result waits for it. */
    fun begin(module: String, method: String, arguments: JSONArray = JSONArray()): (Long) -> Outcome {
        val host = (application as ReactApplication).reactHost
        val target = host.currentReactContext?.getNativeModule(module) ?: error("no native module $module")
        val candidates = target.javaClass.methods.filter {
            it.name == method && it.isAnnotationPresent(ReactMethod::class.java)
        }
        val function = candidates.singleOrNull() ?: error("no @ReactMethod $module.$method")
        val types = function.parameterTypes
        val promise = JsPromise()
        val values = types.mapIndexed { index, type ->
            if (type == Promise::class.java) promise else argument(type, arguments.opt(index))
        }
        function.invoke(target, *values.toTypedArray())
        return { timeoutSeconds -> await(promise, timeoutSeconds) }
    }

    private fun await(promise: JsPromise, timeoutSeconds: Long): Outcome {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeoutSeconds)
        while (System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (promise.settled.await(20, TimeUnit.MILLISECONDS)) return promise.outcome
            if (waiting == null && openRequest() != null) {
                waiting = promise
                return Outcome.Waiting
            }
        }
        error("no answer within $timeoutSeconds s")
    }

    /** The intent of the picker or camera that the last call opened, or null. */
    fun openPicker(): Intent? = openRequest()?.intent

    /** The last activity started for a result; one started without (a chooser) waits for nothing. */
    private fun openRequest(): ShadowActivity.IntentForResult? {
        val shadow = shadowOf(activity)
        while (shadow.peekNextStartedActivityForResult()?.let { it.requestCode < 0 } == true) shadow.nextStartedActivityForResult
        return shadow.peekNextStartedActivityForResult()
    }

    /**
     * Answers the open picker as the system UI would: the document pickers with [file] (a file of
     * this machine, read or written through a content Uri), the camera by writing [file]'s bytes to
     * the output it was given; null cancels.
     */
    fun answerPicker(file: File?): Outcome {
        val started = openRequest()?.also { shadowOf(activity).nextStartedActivityForResult } ?: error("no picker is open")
        val promise = waiting ?: error("no call waits for a picker")
        waiting = null
        val intent = started.intent
        val data = when {
            file == null -> null
            intent.action == MediaStore.ACTION_IMAGE_CAPTURE -> {
                @Suppress("DEPRECATION")
                val output = intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT) ?: error("camera without output")
                application.contentResolver.openOutputStream(output)!!.use { file.inputStream().copyTo(it) }
                Intent()
            }
            else -> Intent().setData(KhmdPickedFiles.uriOf(file))
        }
        shadowOf(activity).receiveResult(intent, if (file == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
        return await(promise, 180)
    }

    /** The package installer that the last call opened with an APK, or null. */
    fun openedInstaller(): Intent? =
        shadowOf(application).peekNextStartedActivity()?.takeIf { it.type == APK_TYPE }?.also { shadowOf(application).nextStartedActivity }

    /** Hands the running activity a share intent, as another app's share sheet does. */
    fun share(intent: Intent) {
        controller.newIntent(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The device is online: the active network has internet access, so queued sync work runs. */
    fun online() {
        val connectivity = application.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /**
     * Waits until the queued sync work has run (periodic work counts only while it runs). Without
     * [retries], a run that asked to be retried later counts as done, and so does work queued behind it.
     */
    fun waitForSync(retries: Boolean = true, timeoutSeconds: Long = 300) {
        val workManager = WorkManager.getInstance(application)
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeoutSeconds)
        var clock = System.nanoTime()
        while (System.nanoTime() < deadline) {
            // The phone's clock runs with this machine's, so a retried run's backoff delay passes.
            val now = System.nanoTime()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock))
            clock = now
            val infos = workManager.getWorkInfosByTag(KhmdSyncWorker::class.java.name).get()
            val retried = !retries && infos.any { it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount > 0 }
            if (infos.none {
                    it.state == WorkInfo.State.RUNNING || (it.periodicityInfo == null && !it.state.isFinished &&
                        !(retried && (it.runAttemptCount > 0 || it.state == WorkInfo.State.BLOCKED)))
                }) return
            Thread.sleep(100)
        }
        error("sync work still running after $timeoutSeconds s")
    }

    /**
     * What the desktop app does when the user opens a document there: names it (and its images) as
     * the vault's active document at the relay, signed in to the same vault as this device.
     */
    fun desktopOpens(objectId: String, assetObjectIds: List<String> = emptyList()) {
        val session = JSONObject(application.getSharedPreferences("khmd_sync_secrets", 0).getString("session", null) ?: error("not signed in"))
        val url = URL("${session.getString("relayUrl")}/api/v2/vaults/${session.getString("vaultId")}/active-document")
        (url.openConnection() as java.net.HttpURLConnection).run {
            requestMethod = "PUT"
            doOutput = true
            setRequestProperty("Authorization", "Bearer ${session.getString("relayToken")}")
            outputStream.use { it.write(JSONObject().put("objectId", objectId).put("assetObjectIds", JSONArray(assetObjectIds)).toString().toByteArray()) }
            check(responseCode == 200) { "relay answered $responseCode" }
            disconnect()
        }
    }

    /** Opens the last page the app sent to the browser (ACTION_VIEW) and returns its address. */
    fun browse(): String {
        var page: Intent? = null
        while (true) page = shadowOf(application).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW } ?: break
        val address = page?.dataString ?: error("the app opened no page")
        (URL(address).openConnection() as java.net.HttpURLConnection).run {
            inputStream.use { it.readBytes() }
            disconnect()
        }
        return address
    }

    companion object {
        private const val APK_TYPE = "application/vnd.android.package-archive"

        /** The certificate the installed app is signed with (DER). */
        fun signingCertificate(): ByteArray = KeyStore.getInstance("PKCS12").run {
            File(System.getProperty("khmd.stub.keystore") ?: error("khmd.stub.keystore is not set")).inputStream().use { load(it, "changeit".toCharArray()) }
            getCertificate("stub").encoded
        }

        /** A share intent: text and subject, and files of this machine as content Uris. */
        fun shareIntent(subject: String?, text: String?, files: List<File>): Intent {
            val uris = ArrayList(files.map { KhmdPickedFiles.uriOf(it) })
            return Intent(if (uris.size > 1) Intent.ACTION_SEND_MULTIPLE else Intent.ACTION_SEND).apply {
                type = if (uris.isEmpty()) "text/plain" else "*/*"
                subject?.let { putExtra(Intent.EXTRA_SUBJECT, it) }
                text?.let { putExtra(Intent.EXTRA_TEXT, it) }
                if (uris.size > 1) putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                else uris.firstOrNull()?.let { putExtra(Intent.EXTRA_STREAM, it) }
            }
        }

        private fun argument(type: Class<*>, value: Any?): Any? = when {
            value == null || value == JSONObject.NULL -> null
            type == String::class.java -> value.toString()
            type == Boolean::class.javaPrimitiveType || type == Boolean::class.javaObjectType -> value as Boolean
            type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> (value as Number).toInt()
            type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> (value as Number).toDouble()
            type == ReadableMap::class.java -> map(value as JSONObject)
            else -> error("cannot pass ${type.simpleName}")
        }

        private fun map(json: JSONObject): WritableMap = Arguments.createMap().apply {
            json.keys().forEach { key ->
                when (val value = json.get(key)) {
                    JSONObject.NULL -> putNull(key)
                    is String -> putString(key, value)
                    is Boolean -> putBoolean(key, value)
                    is Number -> putDouble(key, value.toDouble())
                    is JSONObject -> putMap(key, map(value))
                    else -> error("unsupported argument $key")
                }
            }
        }

        private fun plain(value: Any?): Any? = when (value) {
            is ReadableMap -> value.toHashMap()
            is WritableArray -> value.toArrayList()
            else -> value
        }

        /** JSON text of a settled value, as the JavaScript side would receive it. */
        fun json(value: Any?): String = when (value) {
            null -> "null"
            is Map<*, *> -> JSONObject(value).toString()
            is List<*> -> JSONArray(value).toString()
            is String -> JSONObject.quote(value)
            else -> JSONObject.wrap(value).toString()
        }
    }
}
