/*
 * Stand-in: starts the two HTTPS stand-in services that the app's sync code talks to, the account
 * service (https://account.example/app) and the sync relay (https://relay.example/sync), on one
 * com.sun.net.httpserver.HttpsServer on port 443 of the address account.example resolves to (the
 * hosts file given as jdk.net.hosts.file points it at this machine), for the tests and the start.
 * They are small in-memory replacements, not the real services. The key store comes from the
 * system property khmd.stub.keystore (PKCS12, alias stub, password changeit).
 */
package stubs.services

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONException
import org.json.JSONObject

object KhmdStandIns {
    /** The running services. close() is the same as stop(). */
    class Running internal constructor(
        relay: KhmdRelayStandIn,
        private val server: HttpsServer,
        private val executor: ExecutorService,
    ) : AutoCloseable {
        @Volatile var relay = relay
            private set
        @Volatile var account = KhmdAccountStandIn(relay)
            private set

        /**
         * A new account and an empty relay behind the same server, as for a new user; the server keeps
         * running, so connections the app keeps open stay good.
         */
        fun reset(): Running {
            relay = KhmdRelayStandIn()
            account = KhmdAccountStandIn(relay)
            return this
        }

        /** What a desktop does when it opens a document: names the active vault's current document. */
        fun setDesktopDocument(objectId: String?, assetObjectIds: List<String> = emptyList(), ttlSeconds: Long = 600) {
            val vaultId = synchronized(account) { account.account.activeVaultId } ?: error("账号还没有保险库")
            relay.setActiveDocument(vaultId, objectId, assetObjectIds, ttlSeconds)
        }

        fun stop() = KhmdStandIns.stop()

        override fun close() {
            server.stop(0)
            executor.shutdownNow()
        }
    }

    // Kept in the system properties, so a second class loader (another Robolectric sandbox) can stop
    // the server of the first one through AutoCloseable before binding the port again.
    private const val HOLDER = "khmd.stand-ins.running"

    @Synchronized
    fun start(): Running {
        when (val existing = System.getProperties()[HOLDER]) {
            is Running -> return existing
            is AutoCloseable -> existing.close()
        }
        val password = "changeit".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12").apply {
            FileInputStream(System.getProperty("khmd.stub.keystore") ?: error("未设置 khmd.stub.keystore")).use { load(it, password) }
        }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        val server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("account.example"), 443), 50)
        val executor = Executors.newCachedThreadPool { Thread(it, "khmd-stand-in").apply { isDaemon = true } }
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.executor = executor
        val running = Running(KhmdRelayStandIn(), server, executor)
        server.createContext("/") { exchange -> dispatch(exchange, running.account, running.relay) }
        server.start()
        return running.also { System.getProperties()[HOLDER] = it }
    }

    @Synchronized
    fun stop() {
        (System.getProperties().remove(HOLDER) as? AutoCloseable)?.close()
    }

    private fun dispatch(exchange: HttpExchange, account: KhmdAccountStandIn, relay: KhmdRelayStandIn) {
        val path = exchange.requestURI.rawPath
        try {
            val call = when {
                path.startsWith("/app/") -> StubCall(exchange, path.removePrefix("/app")).also(account::handle)
                path.startsWith("/sync/") -> StubCall(exchange, path.removePrefix("/sync")).also(relay::handle)
                else -> StubCall(exchange, path).also { it.fail(404, "没有这个地址") }
            }
            call.send()
        } catch (error: Throwable) {
            runCatching { exchange.sendResponseHeaders(500, -1) }
            exchange.close()
        }
    }
}

/** An error answered as {"error": message} with the status. */
internal class StubHttpError(val status: Int, message: String) : RuntimeException(message)

/** One request, read whole, and the answer the handler chose; send writes it. */
internal class StubCall(private val exchange: HttpExchange, val path: String) {
    val method: String = exchange.requestMethod.uppercase()
    val body: ByteArray = exchange.requestBody.use { readBounded(it, 40 * 1024 * 1024) }
    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&')
        .filter { it.contains('=') }
        .associate { it.substringBefore('=').urlDecoded() to it.substringAfter('=').urlDecoded() }
    var status = 404
        private set
    private var reply = ByteArray(0)
    private val replyHeaders = LinkedHashMap<String, String>()

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    fun bearer(): String? = header("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()

    fun json(): JSONObject = try {
        JSONObject(String(body, Charsets.UTF_8))
    } catch (_: JSONException) {
        throw StubHttpError(400, "请求体不是 JSON 对象")
    }

    /** "POST /a/{any}/b" style match on method and path; returns the wildcard segments. */
    fun route(pattern: String): List<String>? {
        val (wantMethod, wantPath) = pattern.split(' ', limit = 2)
        if (wantMethod != method) return null
        val want = wantPath.trim('/').split('/')
        val got = path.trim('/').split('/')
        if (want.size != got.size) return null
        return want.indices.mapNotNull { index ->
            when (want[index]) {
                "*" -> got[index].urlDecoded()
                got[index] -> null
                else -> return null
            }
        }
    }

    fun json(status: Int, body: JSONObject?) =
        bytes(status, body?.toString()?.toByteArray(Charsets.UTF_8) ?: ByteArray(0), "application/json; charset=utf-8")

    fun bytes(status: Int, body: ByteArray, contentType: String, headers: Map<String, String> = emptyMap()) {
        this.status = status
        reply = body
        replyHeaders.clear()
        if (body.isNotEmpty()) replyHeaders["Content-Type"] = contentType
        replyHeaders.putAll(headers)
    }

    fun fail(status: Int, message: String) = json(status, JSONObject().put("error", message))

    fun send() {
        replyHeaders.forEach { (name, value) -> exchange.responseHeaders.set(name, value) }
        exchange.sendResponseHeaders(status, if (reply.isEmpty()) -1 else reply.size.toLong())
        if (reply.isNotEmpty()) exchange.responseBody.use { it.write(reply) }
        exchange.close()
    }

    /** Runs a handler, turning StubHttpError and JSON errors into answers. */
    fun answer(block: () -> Unit) {
        try {
            block()
        } catch (error: StubHttpError) {
            fail(error.status, error.message.orEmpty())
        } catch (error: JSONException) {
            fail(400, "请求字段无效：${error.message}")
        }
    }

    private fun String.urlDecoded(): String = URLDecoder.decode(this, Charsets.UTF_8)
}

private fun readBounded(input: InputStream, limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(64 * 1024)
    while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        if (output.size() + read > limit) throw StubHttpError(413, "请求体过大")
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}

private val random = SecureRandom()

internal fun randomToken(bytes: Int = 32): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))

internal fun randomCode(length: Int): String {
    val alphabet = "23456789ABCDEFGHJKMNPQRSTUVWXYZ"
    return (0 until length).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")
}

internal fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

internal fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

internal fun isUuid(value: String?): Boolean = value != null &&
    Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[1-8][0-9a-fA-F]{3}-[89abAB][0-9a-fA-F]{3}-[0-9a-fA-F]{12}$").matches(value)

internal fun nowSeconds(): Long = System.currentTimeMillis() / 1000
