/*
 * Stand-in for the khMarkdown account (sign-in) service at https://account.example/app, used by the
 * tests and the start harness in place of the real service. One account, several devices: device
 * authorization, tokens, the account vault and its key, relay tokens, recovery envelopes, device
 * pairings and the preview release. It answers unpaid: the account is on the free tier, and no
 * request here changes that; only test code may write the fields of `account`.
 */
package stubs.services

import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class KhmdAccountStandIn(private val relay: KhmdRelayStandIn) {
    val origin = "https://account.example/app"

    /** What sync tokens name as the relay. */
    var relayUrl = "https://relay.example/sync"

    /** The single account every device signs in to (free tier: KhmdAccountCapabilities.legacy()). */
    class Account(val accountId: String) {
        var displayName = "khMarkdown 用户"
        var tier = "free"
        var cloudSync = true
        var cloudBytes = 100L * 1024L * 1024L
        var aiTools = false
        var previewChannel = false
        var entitlementExpiresAt: String? = null
        var activeVaultId: String? = null
    }

    /** A vault of the account; key is null for a device's independent vault. */
    class Vault(val vaultId: String, val key: ByteArray?, val createdByDeviceId: String?) {
        val createdAt = System.currentTimeMillis()
        var recoveryEnvelope: JSONObject? = null
    }

    class Device(val deviceId: String, var name: String)

    class Pairing(
        val pairingId: String,
        val secret: String,
        val manualCode: String,
        val vaultId: String,
        val requesterDeviceId: String,
        val requesterPublicKey: String,
        val expiresAt: Long,
    ) {
        /** pending, approved, completed or cancelled. */
        var state = "pending"
        var responderDeviceId: String? = null
        var envelope: JSONObject? = null
    }

    private class DeviceCode(val deviceCode: String, val userCode: String, val deviceId: String, val expiresAt: Long) {
        var approved = false
    }

    private class Grant(val deviceId: String, val expiresAt: Long)

    val account = Account("acct_${randomCode(12).lowercase()}")
    val vaults = LinkedHashMap<String, Vault>()
    val devices = LinkedHashMap<String, Device>()
    val pairings = LinkedHashMap<String, Pairing>()

    /** The vip-preview release returned to an entitled account (the "release" object), or null. */
    var previewRelease: JSONObject? = null

    /** The package bytes served through a download ticket, or null. */
    var previewPackage: ByteArray? = null

    /** The website's stable release files by name, served at $origin/releases/{name} without sign-in. */
    val releaseFiles = java.util.concurrent.ConcurrentHashMap<String, ByteArray>()

    var accessTokenSeconds = 3_600L
    var relayTokenSeconds = 3_600L

    private val deviceCodes = LinkedHashMap<String, DeviceCode>()
    private val accessTokens = HashMap<String, Grant>()
    private val refreshTokens = HashMap<String, String>()
    private val tickets = HashMap<String, Long>()

    @Synchronized
    internal fun handle(call: StubCall) = call.answer {
        call.route("GET /device")?.let { return@answer verificationPage(call) }
        call.route("GET /downloads/*")?.let { return@answer download(call, it[0]) }
        call.route("GET /releases/*")?.let {
            return@answer call.bytes(200, releaseFiles[it[0]] ?: throw StubHttpError(404, "没有这个文件"), "application/vnd.android.package-archive")
        }
        call.route("POST /api/v1/auth/device")?.let { return@answer beginDevice(call) }
        call.route("POST /api/v1/auth/device/token")?.let { return@answer deviceToken(call) }
        call.route("POST /api/v1/auth/refresh")?.let { return@answer refresh(call) }
        call.route("POST /api/v1/auth/logout")?.let { return@answer logout(call) }
        val deviceId = authorize(call)
        call.route("POST /api/v1/sync/account-vault")?.let { return@answer call.json(200, accountVault()) }
        call.route("GET /api/v1/sync/vaults")?.let { return@answer listVaults(call) }
        call.route("POST /api/v1/sync/token")?.let { return@answer syncToken(call, deviceId) }
        call.route("PUT /api/v1/sync/vaults/*/recovery")?.let { return@answer putRecovery(call, it[0]) }
        call.route("GET /api/v1/sync/vaults/*/recovery")?.let { return@answer getRecovery(call, it[0]) }
        call.route("POST /api/v1/sync/pairings")?.let { return@answer startPairing(call, deviceId) }
        call.route("POST /api/v1/sync/pairings/inspect-code")?.let { return@answer inspect(call, null) }
        call.route("POST /api/v1/sync/pairings/*/inspect")?.let { return@answer inspect(call, it[0]) }
        call.route("POST /api/v1/sync/pairings/*/approve")?.let { return@answer approve(call, it[0], deviceId) }
        call.route("POST /api/v1/sync/pairings/*/claim")?.let { return@answer claim(call, it[0]) }
        call.route("POST /api/v1/sync/pairings/*/acknowledge")?.let { return@answer finish(call, it[0], "approved", "completed") }
        call.route("POST /api/v1/sync/pairings/*/cancel")?.let { return@answer finish(call, it[0], "pending", "cancelled") }
        call.route("GET /api/v1/releases/latest")?.let { return@answer latestRelease(call) }
        call.route("POST /api/v1/releases/*/download-ticket")?.let { return@answer downloadTicket(call, it[0]) }
        throw StubHttpError(404, "没有这个地址")
    }

    /** Ends every access token now, as their lifetime running out does; refresh tokens stay good. */
    @Synchronized
    fun expireAccessTokens() = accessTokens.clear()

    private fun authorize(call: StubCall): String =
        call.bearer()?.let(accessTokens::get)?.takeIf { it.expiresAt > nowSeconds() }?.deviceId
            ?: throw StubHttpError(401, "登录已失效")

    private fun accountJson() = JSONObject()
        .put("accountId", account.accountId)
        .put("displayName", account.displayName)
        .put("tier", account.tier)
        .put("capabilities", JSONObject()
            .put("cloudSync", account.cloudSync)
            .put("cloudBytes", account.cloudBytes)
            .put("aiTools", account.aiTools)
            .put("previewChannel", account.previewChannel))
        .put("entitlementExpiresAt", account.entitlementExpiresAt)

    private fun issueTokens(deviceId: String): JSONObject {
        val access = "at_${randomToken()}"
        val refresh = "rf_${randomToken()}"
        accessTokens[access] = Grant(deviceId, nowSeconds() + accessTokenSeconds)
        refreshTokens[refresh] = deviceId
        return JSONObject()
            .put("accessToken", access)
            .put("refreshToken", refresh)
            .put("tokenType", "Bearer")
            .put("expiresIn", accessTokenSeconds)
            .put("account", accountJson())
    }

    private fun beginDevice(call: StubCall) {
        val body = call.json()
        val deviceId = body.getString("deviceId").takeIf(String::isNotBlank) ?: throw StubHttpError(400, "缺少设备标识")
        devices.getOrPut(deviceId) { Device(deviceId, "") }.name = body.optString("deviceName", "Android 设备").take(80)
        val code = DeviceCode(randomToken(), "${randomCode(4)}-${randomCode(4)}", deviceId, nowSeconds() + 600)
        deviceCodes[code.deviceCode] = code
        call.json(201, JSONObject()
            .put("deviceCode", code.deviceCode)
            .put("userCode", code.userCode)
            .put("verificationUri", "$origin/device")
            .put("verificationUriComplete", "$origin/device?user_code=${code.userCode}")
            .put("expiresIn", 600)
            .put("interval", 2))
    }

    /** The page the user's browser opens; fetching it with a user code signs that device in. */
    private fun verificationPage(call: StubCall) {
        val userCode = call.query["user_code"]?.trim()?.uppercase()
        val code = deviceCodes.values.firstOrNull { it.userCode == userCode && it.expiresAt > nowSeconds() }
        code?.approved = true
        val text = when {
            userCode == null -> "请在 khMarkdown 中打开授权链接。"
            code == null -> "授权码无效或已过期。"
            else -> "已授权设备 ${devices[code.deviceId]?.name.orEmpty()} 登录 ${account.displayName}，可以回到 khMarkdown。"
        }
        call.bytes(if (userCode != null && code == null) 404 else 200,
            "<!doctype html><meta charset=\"utf-8\"><title>khMarkdown 账号授权</title><p>$text</p>".toByteArray(),
            "text/html; charset=utf-8")
    }

    private fun deviceToken(call: StubCall) {
        val code = deviceCodes[call.json().getString("deviceCode")]?.takeIf { it.expiresAt > nowSeconds() }
            ?: throw StubHttpError(400, "授权码无效或已过期")
        if (!code.approved) return call.json(428, JSONObject().put("error", "authorization_pending"))
        deviceCodes.remove(code.deviceCode)
        call.json(200, issueTokens(code.deviceId))
    }

    private fun refresh(call: StubCall) {
        val deviceId = refreshTokens.remove(call.json().getString("refreshToken"))
            ?: throw StubHttpError(401, "登录已过期")
        call.json(200, issueTokens(deviceId))
    }

    private fun logout(call: StubCall) {
        val deviceId = refreshTokens.remove(call.json().getString("refreshToken"))
            ?: throw StubHttpError(401, "登录已过期")
        refreshTokens.values.removeIf { it == deviceId }
        accessTokens.values.removeIf { it.deviceId == deviceId }
        relay.revokeDevice(deviceId)
        call.json(204, null)
    }

    /**
     * The account's active vault, made (with a key the service keeps) on first use. For a device's
     * independent vault the service holds no key: vaultKey is left out and keyCustody is "device".
     */
    private fun accountVault(): JSONObject {
        val vault = account.activeVaultId?.let(vaults::get)
            ?: Vault(UUID.randomUUID().toString(), ByteArray(32).also { java.security.SecureRandom().nextBytes(it) }, null)
                .also { vaults[it.vaultId] = it; account.activeVaultId = it.vaultId }
        return JSONObject()
            .put("vaultId", vault.vaultId)
            .put("vaultKey", vault.key?.let(::b64))
            .put("keyCustody", if (vault.key != null) "account" else "device")
            .put("recoveryConfigured", vault.recoveryEnvelope != null)
    }

    private fun listVaults(call: StubCall) {
        val list = JSONArray()
        vaults.values.forEach { vault ->
            list.put(JSONObject()
                .put("vaultId", vault.vaultId)
                .put("active", vault.vaultId == account.activeVaultId)
                .put("keyCustody", if (vault.key != null) "account" else "device")
                .put("recoveryConfigured", vault.recoveryEnvelope != null)
                .put("createdAt", vault.createdAt))
        }
        call.json(200, JSONObject().put("vaults", list))
    }

    /**
     * A relay token for one of the account's vaults. A vault id the account does not know is a new
     * independent vault made on the device: it becomes the account's active vault, without a key.
     */
    private fun syncToken(call: StubCall, deviceId: String) {
        if (!account.cloudSync || account.cloudBytes < 1L) throw StubHttpError(403, "当前账号未开通云同步")
        val vaultId = call.json().getString("vaultId").lowercase()
        if (!isUuid(vaultId)) throw StubHttpError(400, "保险库标识无效")
        vaults.getOrPut(vaultId) { Vault(vaultId, null, deviceId).also { account.activeVaultId = vaultId } }
        call.json(200, JSONObject()
            .put("relayUrl", relayUrl)
            .put("relayToken", relay.issueToken(vaultId, deviceId, account.cloudBytes, relayTokenSeconds))
            .put("expiresIn", relayTokenSeconds)
            .put("vaultId", vaultId)
            .put("scopes", JSONArray(listOf("sync:read", "sync:write"))))
    }

    private fun knownVault(vaultId: String) = vaults[vaultId.lowercase()] ?: throw StubHttpError(404, "保险库不存在")

    private fun putRecovery(call: StubCall, vaultId: String) {
        val vault = knownVault(vaultId)
        val envelope = call.json().getJSONObject("envelope")
        listOf("envelopeId", "salt", "nonce", "ciphertext").forEach { envelope.getString(it) }
        vault.recoveryEnvelope = JSONObject(envelope.toString()).put("vaultId", vault.vaultId)
        call.json(200, JSONObject().put("vaultId", vault.vaultId).put("recoveryConfigured", true))
    }

    private fun getRecovery(call: StubCall, vaultId: String) {
        val envelope = knownVault(vaultId).recoveryEnvelope ?: throw StubHttpError(404, "该保险库尚未设置恢复密码")
        call.json(200, JSONObject().put("envelope", envelope))
    }

    private fun iso(epochSeconds: Long) = Instant.ofEpochSecond(epochSeconds).toString()

    private fun startPairing(call: StubCall, deviceId: String) {
        val body = call.json()
        val vault = knownVault(body.getString("vaultId"))
        val publicKey = body.getString("requesterPublicKey")
        runCatching { java.util.Base64.getDecoder().decode(publicKey) }.getOrNull()?.takeIf { it.size in 65..160 }
            ?: throw StubHttpError(400, "设备公钥无效")
        var manualCode: String
        do manualCode = "${randomCode(4)}-${randomCode(4)}" while (pairings.values.any { it.manualCode == manualCode })
        val pairing = Pairing(UUID.randomUUID().toString(), randomToken(), manualCode, vault.vaultId,
            body.optString("deviceId", deviceId).ifBlank { deviceId }, publicKey, nowSeconds() + 600)
        pairings[pairing.pairingId] = pairing
        call.json(201, pairingJson(pairing).put("secret", pairing.secret).put("manualCode", pairing.manualCode))
    }

    private fun pairingJson(pairing: Pairing) = JSONObject()
        .put("pairingId", pairing.pairingId)
        .put("vaultId", pairing.vaultId)
        .put("state", pairing.state)
        .put("requesterDeviceId", pairing.requesterDeviceId)
        .put("requesterDeviceName", devices[pairing.requesterDeviceId]?.name ?: "")
        .put("requesterPublicKey", pairing.requesterPublicKey)
        .put("expiresAt", iso(pairing.expiresAt))

    /** The pairing named by id (or by manual code when id is null), proved by its secret or manual code. */
    private fun provenPairing(body: JSONObject, pairingId: String?): Pairing {
        val secret = body.optString("secret", "")
        val manualCode = body.optString("manualCode", "").trim().uppercase()
        val pairing = (if (pairingId != null) pairings[pairingId.lowercase()] else pairings.values.firstOrNull { it.manualCode == manualCode })
            ?: throw StubHttpError(404, "配对请求不存在")
        if ((secret.isEmpty() || secret != pairing.secret) && (manualCode.isEmpty() || manualCode != pairing.manualCode)) {
            throw StubHttpError(403, "配对密钥不正确")
        }
        if (pairing.expiresAt <= nowSeconds() || pairing.state in setOf("cancelled", "completed")) {
            throw StubHttpError(410, "配对请求已结束或已过期")
        }
        return pairing
    }

    private fun inspect(call: StubCall, pairingId: String?) {
        val pairing = provenPairing(call.json(), pairingId)
        if (pairing.state != "pending") throw StubHttpError(409, "配对请求已被批准")
        call.json(200, pairingJson(pairing))
    }

    private fun approve(call: StubCall, pairingId: String, deviceId: String) {
        val body = call.json()
        val pairing = provenPairing(body, pairingId)
        if (pairing.state != "pending") throw StubHttpError(409, "配对请求已被批准")
        val envelope = body.getJSONObject("envelope")
        pairing.envelope = JSONObject()
            .put("responderPublicKey", envelope.getString("responderPublicKey"))
            .put("nonce", envelope.getString("nonce"))
            .put("ciphertext", envelope.getString("ciphertext"))
        pairing.responderDeviceId = body.optString("deviceId", deviceId).ifBlank { deviceId }
        pairing.state = "approved"
        call.json(200, pairingJson(pairing))
    }

    private fun claim(call: StubCall, pairingId: String) {
        val pairing = provenPairing(call.json(), pairingId)
        if (pairing.state == "pending") {
            return call.json(202, JSONObject().put("state", "pending").put("expiresAt", iso(pairing.expiresAt)))
        }
        call.json(200, pairingJson(pairing).put("envelope",
            JSONObject(pairing.envelope.toString()).put("responderDeviceId", pairing.responderDeviceId)))
    }

    private fun finish(call: StubCall, pairingId: String, from: String, to: String) {
        val pairing = provenPairing(call.json(), pairingId)
        if (pairing.state != from && to != "cancelled") throw StubHttpError(409, "配对状态不允许此操作")
        pairing.state = to
        call.json(204, null)
    }

    private fun entitled(): Boolean = account.previewChannel &&
        account.entitlementExpiresAt.let { it == null || runCatching { Instant.parse(it).isAfter(Instant.now()) }.getOrDefault(false) }

    private fun latestRelease(call: StubCall) {
        if (call.query["platform"] != "android" || call.query["channel"] != "vip-preview") throw StubHttpError(400, "平台或通道无效")
        if (!entitled()) throw StubHttpError(403, "当前账号没有预览更新权限")
        call.json(200, JSONObject().put("release", previewRelease?.let { JSONObject(it.toString()) } ?: JSONObject.NULL))
    }

    private fun downloadTicket(call: StubCall, version: String) {
        if (!entitled()) throw StubHttpError(403, "当前账号没有预览更新权限")
        val release = previewRelease?.takeIf { it.optString("version") == version }
            ?: throw StubHttpError(404, "没有这个预览版本")
        val ticket = randomToken()
        tickets[ticket] = nowSeconds() + 600
        call.json(200, JSONObject()
            .put("version", release.optString("version"))
            .put("downloadUrl", "$origin/downloads/$ticket")
            .put("expiresAt", iso(tickets.getValue(ticket))))
    }

    private fun download(call: StubCall, ticket: String) {
        val bytes = previewPackage?.takeIf { (tickets[ticket] ?: 0L) > nowSeconds() }
            ?: throw StubHttpError(404, "下载票据无效或已过期")
        call.bytes(200, bytes, "application/vnd.android.package-archive")
    }
}
