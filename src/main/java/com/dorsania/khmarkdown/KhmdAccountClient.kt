/*
 * Signs a device in to an account service through a device-code grant, binds it to one sync vault,
 * and obtains short-lived relay tokens for vault storage, desktop handoff, preview releases and
 * device pairing. All state is kept in the KhmdSyncSecrets store: a pending grant, the account
 * session, a pending vault recovery, and the full sync config that carries the vault key. The
 * expected order is beginAuthorization, then repeated exchangeAuthorization until it stops
 * returning null, then vault calls that go through ensureRelayToken. Requests that carry a bearer
 * token are retried once after a token refresh when the server answers 401. Token refresh and
 * relay-token renewal are serialized on one lock in the companion object, which all instances
 * share.
 */
package com.dorsania.khmarkdown

import android.content.Context
import android.os.Build
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject

/**
 * The class keeps no mutable fields of its own. Each method reloads what it needs from the secrets
 * store, so it sees writes made by other callers and instances.
 */
internal class KhmdAccountClient(private val context: Context) {
    /**
     * The single store for the pending grant, the session, the pending recovery and the sync
     * config. Methods below read it again after each network step instead of caching it.
     */
    private val secrets = KhmdSyncSecrets(context)
    /**
     * The control-plane origin. Login paths such as /api/v1/auth/device are appended to it, and it
     * is copied into the session created at login. Later calls use the URL stored in that session.
     */
    private val controlPlaneUrl = BuildConfig.KHMD_ACCOUNT_ORIGIN.trimEnd(*charArrayOf())

    /**
     * Returns a stable per-install identifier and creates one on first use. It is sent with login,
     * vault, relay-token and pairing requests.
     */
    fun deviceId(): String {
        val preferences = context.getSharedPreferences("khmd_device", Context.MODE_PRIVATE)
        // A stored value is reused only if it has the exact form android_ followed by 32 lowercase
        // hex digits. A missing or malformed value falls through and is replaced.
        preferences.getString("device_id", null)?.takeIf { Regex("^android_[0-9a-f]{32}$").matches(it) }?.let { return it }
        // A random UUID string is 36 characters with four dashes. Removing the dashes leaves the
        // 32 lowercase hex digits that the check above expects.
        val generated = "android_${UUID.randomUUID().toString().replace("-", "")}"
        // commit writes synchronously. check throws IllegalStateException when the write fails, so
        // a caller never receives an id that was not persisted.
        check(preferences.edit().putString("device_id", generated).commit()) { "无法保存设备标识" }
        return generated
    }

    /**
     * Starts the device-code grant, or returns the stored one while it has more than 30 seconds
     * left. Repeated taps therefore show the same user code instead of opening a new grant.
     */
    fun beginAuthorization(): KhmdPendingAuth {
        val now = System.currentTimeMillis() / 1000
        secrets.loadPending()?.takeIf { it.expiresAt > now + 30 }?.let { return it }
        val response = request(
            "$controlPlaneUrl/api/v1/auth/device",
            "POST",
            JSONObject()
                .put("productCode", PRODUCT_CODE)
                .put("clientId", CLIENT_ID)
                .put("deviceId", deviceId())
                .put("deviceName", deviceName())
        )
        // The service must answer 201 Created. Any other status becomes an exception whose message
        // is the server's error text.
        if (response.status != 201) throw responseError("", response)
        val body = parseObject(response.body)
        // A missing expiresIn reads as 0 and is raised to 60 seconds. A value of 3600 is cut to
        // 1800, so a stored grant lives between one and thirty minutes.
        val expiresIn = body.optLong("expiresIn", 0).coerceIn(60, 1_800)
        // verificationUriComplete falls back to the plain verification URI. The polling interval
        // defaults to 5 seconds and is kept within 2 to 30.
        val pending = KhmdPendingAuth(
            deviceCode = body.getString("deviceCode"),
            userCode = body.getString("userCode"),
            verificationUri = body.getString("verificationUri"),
            verificationUriComplete = body.optString("verificationUriComplete", body.getString("verificationUri")),
            expiresAt = now + expiresIn,
            intervalSeconds = body.optInt("interval", 5).coerceIn(2, 30)
        )
        // The grant is persisted so that exchangeAuthorization, which takes no arguments, can find
        // its device code.
        secrets.storePending(pending)
        return pending
    }

    /**
     * Polls the token endpoint once for the stored grant. It returns null while the user has not
     * yet approved, and otherwise returns either a connected vault or a recovery-required outcome.
     */
    fun exchangeAuthorization(): KhmdLoginOutcome? {
        val pending = secrets.loadPending() ?: throw KhmdAccountException("请先开始账号授权", retryable = false)
        // An expired grant is cleared before throwing, so the next beginAuthorization requests a
        // fresh one instead of reusing it.
        if (pending.expiresAt <= System.currentTimeMillis() / 1000) {
            secrets.clearPending()
            throw KhmdAccountException("授权码已过期，请重新登录", retryable = false)
        }
        val response = request(
            "$controlPlaneUrl/api/v1/auth/device/token",
            "POST",
            JSONObject().put("deviceCode", pending.deviceCode)
        )
        // 428 means approval is still pending. The caller is expected to wait intervalSeconds and
        // call again. The grant stays stored.
        if (response.status == 428) return null
        if (response.status != 200) {
            // 400 or 401 mark the grant as unusable, so it is dropped. Other failures, such as
            // 5xx, keep it for another poll.
            if (response.status in listOf(400, 401)) secrets.clearPending()
            throw responseError("完成账号授权失败", response)
        }
        val tokens = parseTokens(parseObject(response.body))
        // The first session has no relay and no vault. tokenExpiresAt of 0 forces ensureRelayToken
        // to fetch a relay token later.
        val session = KhmdAccountSession(
            controlPlaneUrl = controlPlaneUrl,
            accessToken = tokens.accessToken,
            refreshToken = tokens.refreshToken,
            accessExpiresAt = System.currentTimeMillis() / 1000 + tokens.expiresIn,
            relayUrl = "",
            relayToken = "",
            tokenExpiresAt = 0,
            accountId = tokens.accountId,
            displayName = tokens.displayName,
            tier = tokens.tier,
            deviceId = deviceId(),
            vaultId = null,
            capabilities = tokens.capabilities
        )
        secrets.storeSession(session, true)
        // The grant is cleared only after the session has been written.
        secrets.clearPending()
        // A null result means the service holds no key for this account's vault and this device
        // lacks it. The outcome carries the pending-recovery record that requestAccountVault has
        // just stored.
        val activeVault = requestAccountVault(session)
            ?: return KhmdLoginOutcome("recovery_required", null, secrets.loadPendingRecovery())
        // Once a vault is bound, any earlier recovery marker is obsolete. The relay step is best
        // effort, so a retryable relay failure still reports "connected".
        secrets.clearPendingRecovery()
        return KhmdLoginOutcome("connected", ensureRelayBestEffort(activeVault), null)
    }

    /**
     * Returns null without any request when no session is stored. Otherwise it asks the service
     * for the account's vault each time it is called.
     */
    fun ensureAccountVault(): KhmdSyncConfig? {
        val session = secrets.loadSession() ?: return null
        return requestAccountVault(session)?.let(::ensureRelayBestEffort)
    }

    /**
     * Reads usage figures for the vault. A caller may pass a config it already holds, which avoids
     * a round trip to the account-vault endpoint.
     */
    fun cloudStorageStats(current: KhmdSyncConfig? = null): KhmdCloudStorageStats {
        val vault = current ?: ensureAccountVault()
            ?: throw KhmdAccountException("请先登录同步账号", retryable = false)
        var connected = ensureRelayToken(vault)
        var response = request(
            "${connected.relayUrl}/api/v2/vaults/${connected.vaultId}/stats",
            "GET",
            bearer = connected.relayToken
        )
        // A relay 401 forces a new relay token, whatever the stored expiry says, and the same GET
        // is retried once.
        if (response.status == 401) {
            connected = ensureRelayToken(connected, force = true)
            response = request(
                "${connected.relayUrl}/api/v2/vaults/${connected.vaultId}/stats",
                "GET",
                bearer = connected.relayToken
            )
        }
        if (response.status != 200) throw responseError("", response)
        // The account's cloudBytes capability is used as the quota when the relay omits
        // quotaBytes.
        return parseCloudStorageStats(parseObject(response.body), connected.capabilities.cloudBytes)
    }

    /**
     * Asks the relay to delete the vault's interrupted uploads and returns the counts and the new
     * stats. It uses the same 401 relay-token retry as cloudStorageStats.
     */
    fun cleanupCloudStorage(): KhmdCloudCleanupResult {
        val vault = ensureAccountVault()
            ?: throw KhmdAccountException("请先登录同步账号", retryable = false)
        var connected = ensureRelayToken(vault)
        var response = request(
            "${connected.relayUrl}/api/v2/vaults/${connected.vaultId}/uploads",
            "DELETE",
            bearer = connected.relayToken
        )
        if (response.status == 401) {
            connected = ensureRelayToken(connected, force = true)
            response = request(
                "${connected.relayUrl}/api/v2/vaults/${connected.vaultId}/uploads",
                "DELETE",
                bearer = connected.relayToken
            )
        }
        if (response.status != 200) throw responseError("清理中断上传失败", response)
        val body = parseObject(response.body)
        // Missing or negative counters read as 0 instead of failing the whole result.
        val cleanedCount = body.optInt("cleanedCount", 0).coerceAtLeast(0)
        val reclaimedBytes = body.optLong("reclaimedBytes", 0).coerceAtLeast(0)
        // The nested stats object is required. getJSONObject throws JSONException when it is
        // absent.
        val stats = parseCloudStorageStats(
            body.getJSONObject("stats"),
            connected.capabilities.cloudBytes
        )
        return KhmdCloudCleanupResult(cleanedCount, reclaimedBytes, stats)
    }

    /**
     * Reads the document the desktop currently has open in the same vault. It returns null when
     * the relay reports none.
     */
    fun desktopHandoff(): KhmdDesktopHandoff? {
        val vault = ensureAccountVault()
            ?: throw KhmdAccountException("请先登录同步账号", retryable = false)
        val connected = ensureRelayToken(vault)
        fun requestActiveDocument(current: KhmdSyncConfig) = request(
            "${current.relayUrl}/api/v2/vaults/${current.vaultId}/active-document",
            "GET",
            bearer = current.relayToken
        )
        // The local function keeps one request shape. A 401 renews the relay token and tries once
        // more.
        var response = requestActiveDocument(connected)
        if (response.status == 401) {
            response = requestActiveDocument(ensureRelayToken(connected, force = true))
        }
        if (response.status != 200) {
            // Rate limiting and server errors are marked retryable. Other statuses are final for
            // the caller.
            val retryable = response.status in 500..599 || response.status == 429
            throw responseError("读取电脑当前文稿失败", response, retryable)
        }
        val body = parseObject(response.body)
        // isNull is true both for an absent key and for JSON null, so either case means no active
        // document.
        if (body.isNull("activeDocument")) return null
        val document = body.getJSONObject("activeDocument")
        val objectId = document.getString("objectId")
        // The id must be UUID-shaped, with a version digit from 1 to 8 and a variant digit of 8,
        // 9, a or b. A mismatch throws IllegalArgumentException, not KhmdAccountException.
        require(Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[1-8][0-9a-fA-F]{3}-[89abAB][0-9a-fA-F]{3}-[0-9a-fA-F]{12}$").matches(objectId)) { "电脑当前文稿标识无效" }
        val assetIdPattern = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[1-8][0-9a-fA-F]{3}-[89abAB][0-9a-fA-F]{3}-[0-9a-fA-F]{12}$")
        // At most the first 200 entries are read. Entries that are not strings or fail the UUID
        // pattern are silently dropped, and the rest are lowercased.
        val assets = document.optJSONArray("assetObjectIds")
            ?.let { array ->
                (0 until minOf(array.length(), 200))
                    .mapNotNull { index -> array.optString(index, "").takeIf { assetIdPattern.matches(it) }?.lowercase(Locale.ROOT) }
            }
            ?: emptyList()
        // distinct runs after lowercasing, so the same id sent in two letter cases yields one
        // entry. Missing or negative timestamps become 0.
        return KhmdDesktopHandoff(
            objectId = objectId.lowercase(Locale.ROOT),
            updatedAt = document.optLong("updatedAt", 0).coerceAtLeast(0),
            expiresAt = document.optLong("expiresAt", 0).coerceAtLeast(0),
            assetObjectIds = assets.distinct()
        )
    }

    /**
     * Returns the raw JSON of the latest preview release for a signed-in account that has the
     * preview capability.
     */
    fun latestPreviewReleaseJson(): String {
        var session = secrets.loadSession()
            ?: throw KhmdAccountException("请先登录有预览权限的账号", retryable = false, authRequired = true)
        // The capability is checked before any request and again after a refresh, because a
        // refresh replaces the stored capabilities.
        if (!session.capabilities.previewChannel) {
            throw KhmdAccountException("当前账号没有预览更新权限", retryable = false)
        }
        var response = request(
            "${session.controlPlaneUrl.trimEnd(*charArrayOf())}/api/v1/releases/latest?platform=android&channel=vip-preview",
            "GET",
            bearer = session.accessToken
        )
        if (response.status == 401) {
            session = refreshAccountSession(session)
            if (!session.capabilities.previewChannel) {
                throw KhmdAccountException("当前账号没有预览更新权限", retryable = false)
            }
            response = request(
                "${session.controlPlaneUrl.trimEnd(*charArrayOf())}/api/v1/releases/latest?platform=android&channel=vip-preview",
                "GET",
                bearer = session.accessToken
            )
        }
        // 403 means the server refused the channel for this account, and it is reported as
        // non-retryable.
        if (response.status == 403) throw KhmdAccountException("", retryable = false)
        if (response.status != 200) {
            val retryable = response.status in 500..599 || response.status == 429
            throw responseError("", response, retryable)
        }
        val body = parseObject(response.body)
        val release = body.opt("release")
        // opt returns plain null for a missing key, which is neither JSONObject.NULL nor an
        // object, so a body without "release" fails here. An explicit null passes.
        require(release == JSONObject.NULL || release is JSONObject) { "" }
        return body.toString()
    }

    /**
     * Exchanges a preview version for a signed download URL. The version must look like 1.2.3,
     * optionally followed by a -pre or +build suffix such as 1.2.3-beta.1.
     */
    fun previewDownloadUrl(version: String): String {
        require(Regex("^\\d+\\.\\d+\\.\\d+(?:[-+][0-9A-Za-z.-]+)?$").matches(version)) { "预览版版本号无效" }
        var session = secrets.loadSession()
            ?: throw KhmdAccountException("请先登录有预览权限的账号", retryable = false, authRequired = true)
        if (!session.capabilities.previewChannel) {
            throw KhmdAccountException("当前账号没有预览更新权限", retryable = false)
        }
        // Form encoding turns a "+" build suffix into %2B, so it survives inside the path segment.
        val encodedVersion = URLEncoder.encode(version, Charsets.UTF_8.name())
        val downloadPath = "/api/v1/releases/$encodedVersion/download-ticket"
        // The same body object is sent again if the first attempt gets a 401.
        val body = JSONObject()
            .put("channel", "vip-preview")
            .put("platform", "android")
        var response = request(
            "${session.controlPlaneUrl.trimEnd(*charArrayOf())}$downloadPath",
            "POST",
            body,
            session.accessToken
        )
        if (response.status == 401) {
            session = refreshAccountSession(session)
            if (!session.capabilities.previewChannel) {
                throw KhmdAccountException("当前账号没有预览更新权限", retryable = false)
            }
            response = request(
                "${session.controlPlaneUrl.trimEnd(*charArrayOf())}$downloadPath",
                "POST",
                body,
                session.accessToken
            )
        }
        if (response.status == 403) throw KhmdAccountException("", retryable = false)
        if (response.status != 200) {
            val retryable = response.status in 500..599 || response.status == 429
            throw responseError("", response, retryable)
        }
        val downloadUrl = parseObject(response.body).getString("downloadUrl")
        // Only an https URL is returned. Anything else throws IllegalArgumentException.
        require(downloadUrl.startsWith("https://")) { "预览版下载地址必须使用 HTTPS" }
        return downloadUrl
    }

    /**
     * Wraps the current vault key with a password and uploads the envelope so that another device
     * can recover the vault. It returns true or throws, and it never returns false.
     */
    fun configureRecovery(password: String): Boolean {
        val config = secrets.load() ?: throw KhmdAccountException("", retryable = false)
        // The relay step here is not best effort. It also renews the account tokens when they are
        // near expiry, and fails when the account lacks cloud sync.
        val connected = ensureRelayToken(config)
        val envelope = KhmdVaultRecovery.wrap(connected.vaultKey, connected.vaultId, password)
        var response = putRecoveryEnvelope(connected, envelope)
        // refreshSession also writes the new tokens into the stored config. The envelope is not
        // rebuilt for the retry.
        if (response.status == 401) response = putRecoveryEnvelope(refreshSession(connected), envelope)
        if (response.status != 200) throw responseError("", response)
        return true
    }

    /**
     * Finishes a recovery-required login. It downloads the password-wrapped key, unwraps it
     * locally and binds the vault.
     */
    fun recoverPendingVault(password: String): KhmdSyncConfig {
        val session = secrets.loadSession()
            ?: throw KhmdAccountException("账号登录已失效", retryable = false, authRequired = true)
        val pending = secrets.loadPendingRecovery()
            ?: throw KhmdAccountException("当前没有待恢复的保险库", retryable = false)
        // Recovery is refused unless the vault listing reported a recovery envelope for this
        // vault.
        if (!pending.recoveryConfigured) throw KhmdAccountException("", retryable = false)

        var response = getRecoveryEnvelope(session, pending.vaultId)
        // authenticatedSession is whichever session made the final request. It is the refreshed
        // one after a 401, and later steps must use it.
        val authenticatedSession = if (response.status == 401) {
            refreshAccountSession(session).also { response = getRecoveryEnvelope(it, pending.vaultId) }
        } else session
        if (response.status != 200) throw responseError("", response)
        val envelopeJson = parseObject(response.body).getJSONObject("envelope")
        // The envelope must name the same vault that is pending. Unwrapping also takes
        // pending.vaultId as an input.
        if (envelopeJson.getString("vaultId") != pending.vaultId) {
            throw KhmdAccountException("恢复密钥保险库不一致", retryable = false)
        }
        val envelope = parseRecoveryEnvelope(envelopeJson)
        // Every unwrap failure, such as a wrong password or damaged data, is reported with the
        // same non-retryable message.
        val vaultKey = runCatching { KhmdVaultRecovery.unwrap(pending.vaultId, password, envelope) }
            .getOrElse { throw KhmdAccountException("恢复密码不正确，或恢复密钥已经损坏", retryable = false) }
        // The recovered key is stored as the sync config before the relay is contacted.
        val activeVault = activateVault(
            authenticatedSession,
            KhmdVaultMaterial(authenticatedSession.accountId, pending.vaultId, vaultKey)
        )
        return try {
            // A relay token is forced. The pending recovery is cleared only after the relay
            // accepts the vault.
            ensureRelayToken(activeVault, force = true).also { secrets.clearPendingRecovery() }
        } catch (error: Throwable) {
            // Drop the local relay and vault binding before rethrowing.
            val current = secrets.loadSession() ?: authenticatedSession
            // Only relay and vault fields are reset. Account tokens stay, so the user remains
            // signed in and can retry recovery.
            secrets.storeSession(current.copy(relayUrl = "", relayToken = "", tokenExpiresAt = 0, vaultId = null))
            throw error
        }
    }

    /**
     * Abandons the unrecoverable vault and binds a new one with a freshly generated key. No
     * request happens until the relay-token call, which carries the new vault id.
     */
    fun createIndependentVault(): KhmdSyncConfig {
        val session = secrets.loadSession()
            ?: throw KhmdAccountException("账号登录已失效", retryable = false, authRequired = true)
        val activeVault = newVault(session)
        return try {
            // Unlike recovery, a retryable relay failure still returns the config and clears the
            // pending recovery. Only a non-retryable failure unbinds.
            ensureRelayBestEffort(activeVault).also { secrets.clearPendingRecovery() }
        } catch (error: Throwable) {
            // Drop the local relay and vault binding before rethrowing.
            val current = secrets.loadSession() ?: session
            secrets.storeSession(current.copy(relayUrl = "", relayToken = "", tokenExpiresAt = 0, vaultId = null))
            throw error
        }
    }

    /**
     * Starts the waiting device's side of pairing for the pending vault. Its public key is sent
     * Base64-encoded without line breaks.
     */
    fun startDevicePairing(requesterPublicKey: ByteArray): KhmdPairingStart {
        val session = secrets.loadSession()
            ?: throw KhmdAccountException("请先登录同步账号", retryable = false, authRequired = true)
        val pending = secrets.loadPendingRecovery()
            ?: throw KhmdAccountException("当前没有待恢复的保险库", retryable = false)
        val body = JSONObject()
            .put("deviceId", session.deviceId)
            .put("vaultId", pending.vaultId)
            .put("requesterPublicKey", Base64.encodeToString(requesterPublicKey, Base64.NO_WRAP))
        val response = authorizedRequest(session, "/api/v1/sync/pairings", body)
        // Only 201 Created counts as success.
        if (response.status != 201) throw responseError("创建设备配对失败", response)
        val json = parseObject(response.body)
        // expiresAt arrives as an ISO-8601 string and is converted to epoch seconds.
        return KhmdPairingStart(
            pairingId = json.getString("pairingId"),
            secret = json.getString("secret"),
            manualCode = json.getString("manualCode"),
            vaultId = json.getString("vaultId"),
            requesterPublicKey = Base64.decode(json.getString("requesterPublicKey"), Base64.NO_WRAP),
            expiresAt = parseIsoEpoch(json.getString("expiresAt"))
        )
    }

    /**
     * Runs on a device that already holds the vault. It looks a pairing up by its id or by the
     * manual code before approval.
     */
    fun inspectDevicePairing(
        pairingId: String?,
        secret: String?,
        manualCode: String?
    ): KhmdPairingInspection {
        val config = secrets.load()
            ?: throw KhmdAccountException("请先在已连接保险库的设备上批准", retryable = false)
        // Without a pairing id, the code-lookup endpoint is used. A link-based request names the
        // pairing in the path.
        val path = if (pairingId.isNullOrBlank()) {
            "/api/v1/sync/pairings/inspect-code"
        } else {
            "/api/v1/sync/pairings/$pairingId/inspect"
        }
        val body = JSONObject()
        if (!secret.isNullOrBlank()) body.put("secret", secret)
        // A typed code is trimmed and uppercased, so " ab12 " is sent as "AB12". Blank values are
        // omitted.
        if (!manualCode.isNullOrBlank()) body.put("manualCode", manualCode.trim().uppercase(Locale.ROOT))
        val response = authorizedRequest(toSession(config), path, body)
        if (response.status != 200) throw responseError("读取设备配对失败", response)
        val inspection = parsePairingInspection(parseObject(response.body))
        // A pairing for any other vault is rejected, so the key that approval encrypts never goes
        // to the wrong vault's requester.
        if (inspection.vaultId != config.vaultId) {
            throw KhmdAccountException("配对请求不属于当前保险库", retryable = false)
        }
        return inspection
    }

    /**
     * Sends the vault key sealed for the requester. The envelope bytes are produced by the caller.
     */
    fun approveDevicePairing(
        inspection: KhmdPairingInspection,
        secret: String?,
        manualCode: String?,
        envelope: KhmdPairingEnvelope
    ) {
        val config = secrets.load() ?: throw KhmdAccountException("", retryable = false)
        // The vault is checked again against the config loaded now, not the one used during
        // inspection.
        if (config.vaultId != inspection.vaultId) {
            throw KhmdAccountException("配对请求不属于当前保险库", retryable = false)
        }
        val body = JSONObject().put("deviceId", config.deviceId)
        if (!secret.isNullOrBlank()) body.put("secret", secret)
        if (!manualCode.isNullOrBlank()) body.put("manualCode", manualCode.trim().uppercase(Locale.ROOT))
        // Each binary field is Base64-encoded without line breaks, matching the decoding used in
        // claimDevicePairing.
        body.put("envelope", JSONObject()
            .put("responderPublicKey", Base64.encodeToString(envelope.responderPublicKey, Base64.NO_WRAP))
            .put("nonce", Base64.encodeToString(envelope.nonce, Base64.NO_WRAP))
            .put("ciphertext", Base64.encodeToString(envelope.ciphertext, Base64.NO_WRAP)))
        val response = authorizedRequest(
            toSession(config),
            "/api/v1/sync/pairings/${inspection.pairingId}/approve",
            body
        )
        if (response.status != 200) throw responseError("批准设备配对失败", response)
    }

    /**
     * Polls for approval from the requesting device. 202 returns a "pending" claim with only an
     * expiry, and 200 returns the sealed envelope.
     */
    fun claimDevicePairing(pending: KhmdPendingDevicePairing): KhmdPairingClaim {
        val session = secrets.loadSession()
            ?: throw KhmdAccountException("账号登录已失效", retryable = false, authRequired = true)
        val body = JSONObject()
            .put("deviceId", session.deviceId)
            .put("secret", pending.secret)
        val response = authorizedRequest(
            session,
            "/api/v1/sync/pairings/${pending.pairingId}/claim",
            body
        )
        if (response.status == 202) {
            return KhmdPairingClaim(
                "pending",
                parseIsoEpoch(parseObject(response.body).getString("expiresAt"))
            )
        }
        // Any status other than 200 or 202 throws.
        if (response.status != 200) throw responseError("", response)

        val json = parseObject(response.body)
        val envelopeJson = json.getJSONObject("envelope")
        // The state string comes from the server as is. The Base64 fields are decoded, and invalid
        // Base64 throws IllegalArgumentException.
        return KhmdPairingClaim(
            state = json.getString("state"),
            vaultId = json.getString("vaultId"),
            requesterPublicKey = Base64.decode(
                json.getString("requesterPublicKey"),
                Base64.NO_WRAP
            ),
            responderDeviceId = envelopeJson.getString("responderDeviceId"),
            envelope = KhmdPairingEnvelope(
                responderPublicKey = Base64.decode(
                    envelopeJson.getString("responderPublicKey"),
                    Base64.NO_WRAP
                ),
                nonce = Base64.decode(envelopeJson.getString("nonce"), Base64.NO_WRAP),
                ciphertext = Base64.decode(envelopeJson.getString("ciphertext"), Base64.NO_WRAP)
            )
        )
    }

    /**
     * Tells the service that the claimed envelope was received.
     */
    fun acknowledgeDevicePairing(pending: KhmdPendingDevicePairing) {
        finishDevicePairing(pending, "acknowledge")
    }

    /**
     * Withdraws a pairing that has not been completed.
     */
    fun cancelDevicePairing(pending: KhmdPendingDevicePairing) {
        finishDevicePairing(pending, "cancel")
    }

    /**
     * Shared by acknowledge and cancel, which differ only in the path suffix. The action also
     * selects the error prefix.
     */
    private fun finishDevicePairing(pending: KhmdPendingDevicePairing, action: String) {
        val session = secrets.loadSession()
            ?: throw KhmdAccountException("账号登录已失效", retryable = false, authRequired = true)
        val body = JSONObject()
            .put("deviceId", session.deviceId)
            .put("secret", pending.secret)
        val response = authorizedRequest(
            session,
            "/api/v1/sync/pairings/${pending.pairingId}/$action",
            body
        )
        // Both actions must answer 204 No Content.
        if (response.status != 204) {
            throw responseError(
                if (action != "cancel") "确认设备配对失败" else "取消设备配对失败",
                response
            )
        }
    }

    /**
     * Returns a config with a usable relay token, renewing account tokens first when needed. The
     * caller's config supplies only the identity to check. Tokens are always taken from storage.
     */
    fun ensureRelayToken(
        current: KhmdSyncConfig,
        force: Boolean = false
    ): KhmdSyncConfig = synchronized(refreshLock) {
        var config = secrets.load()
            ?: throw KhmdAccountException("账号登录已失效", retryable = false, authRequired = true)
        val now = System.currentTimeMillis() / 1000
        // If another operation switched the account or vault since the caller read its config, the
        // caller is stopped instead of being given a token for a different vault.
        if (config.accountId != current.accountId || config.vaultId != current.vaultId) {
            throw KhmdAccountException("同步账号已在其他操作中切换", retryable = false, authRequired = true)
        }
        // At least one byte of cloud quota is required. Without it the call fails and does not
        // contact the relay.
        if (!config.capabilities.cloudSync || config.capabilities.cloudBytes < 1L) {
            throw KhmdAccountException("当前账号未开通云同步能力，本地文档不会受到影响", retryable = false)
        }
        // Account tokens within 60 seconds of expiry are refreshed first. refreshAccountSession
        // locks the same monitor again, which Java allows because intrinsic locks are reentrant.
        if (config.accessExpiresAt <= now + EXPIRY_MARGIN_SECONDS) {
            config = refreshSession(config)
        }
        // For example, with now=1000 and tokenExpiresAt=1050, 1050 > 1060 is false, so a new relay
        // token is fetched. With tokenExpiresAt=2000 the stored one is returned.
        if (!force && config.relayToken.isNotBlank() && config.tokenExpiresAt > now + EXPIRY_MARGIN_SECONDS) {
            return config
        }
        var response = requestSyncToken(config)
        // A 401 means the access token was rejected despite its local expiry. It is refreshed once
        // and the request is repeated.
        if (response.status == 401) {
            config = refreshSession(config)
            response = requestSyncToken(config)
        }
        if (response.status != 200) {
            val retryable = response.status in 500..599 || response.status == 429
            throw responseError("获取同步凭证失败", response, retryable)
        }
        val body = parseObject(response.body)
        // The relay token's lifetime is kept within 60 to 3600 seconds. A missing value gives 60.
        val ttl = body.optLong("expiresIn", 0).coerceIn(60, 3_600)
        val refreshed = config.copy(
            relayUrl = body.getString("relayUrl").trimEnd(*charArrayOf()),
            relayToken = body.getString("relayToken"),
            tokenExpiresAt = System.currentTimeMillis() / 1000 + ttl
        )
        // The stored config is updated, so the next caller within the margin reuses this token.
        secrets.store(refreshed)
        refreshed
    }

    /**
     * Revokes the refresh token on the server, then clears the local session.
     */
    fun logout(session: KhmdAccountSession) {
        val response = request(
            "${session.controlPlaneUrl}/api/v1/auth/logout",
            "POST",
            JSONObject().put("refreshToken", session.refreshToken)
        )
        // 400 and 401 are treated as already signed out. Other failures throw and leave the
        // session stored.
        if (response.status !in listOf(204, 400, 401)) throw responseError("退出账号失败", response)
        secrets.clearSession()
    }

    /**
     * Refreshes account tokens and merges them back into a full config. The vault id, vault key
     * and relay URL are kept.
     */
    private fun refreshSession(config: KhmdSyncConfig): KhmdSyncConfig {
        val current = toSession(config)
        val refreshed = refreshAccountSession(current)
        // The comparison is made against the config's own tier and capabilities. A change drops
        // the relay token so that the next ensureRelayToken fetches one that matches the new
        // limits.
        val capabilityChanged = refreshed.tier != config.tier ||
            refreshed.capabilities.cloudSync != config.capabilities.cloudSync ||
            refreshed.capabilities.cloudBytes != config.capabilities.cloudBytes
        val updated = config.copy(
            accessToken = refreshed.accessToken,
            refreshToken = refreshed.refreshToken,
            accessExpiresAt = refreshed.accessExpiresAt,
            relayToken = if (capabilityChanged) "" else refreshed.relayToken,
            tokenExpiresAt = if (capabilityChanged) 0 else refreshed.tokenExpiresAt,
            displayName = refreshed.displayName,
            tier = refreshed.tier,
            capabilities = refreshed.capabilities
        )
        secrets.store(updated)
        return updated
    }

    /**
     * Refreshes account tokens under the shared lock and returns the newest stored session. The
     * stale argument is only used to detect work that another caller has already done.
     */
    private fun refreshAccountSession(stale: KhmdAccountSession): KhmdAccountSession = synchronized(refreshLock) {
        val now = System.currentTimeMillis() / 1000
        var current = secrets.loadSession()
            ?: throw KhmdAccountException("账号登录已过期，请重新登录", retryable = false, authRequired = true)
        if (current.accountId != stale.accountId) {
            throw KhmdAccountException("同步账号已在其他操作中切换", retryable = false, authRequired = true)
        }
        // If the stored tokens differ from the caller's copy and are still valid beyond the
        // margin, another caller has already refreshed. That session is returned without a
        // request.
        if (
            (current.refreshToken != stale.refreshToken || current.accessToken != stale.accessToken) &&
            current.accessExpiresAt > now + EXPIRY_MARGIN_SECONDS
        ) {
            return current
        }
        // The token actually sent is kept so that later checks can tell whether the store has
        // changed since the request.
        val refreshToken = current.refreshToken
        val response = request(
            "${current.controlPlaneUrl.trimEnd(*charArrayOf())}/api/v1/auth/refresh",
            "POST",
            JSONObject().put("refreshToken", refreshToken)
        )
        if (response.status == 200) {
            val body = parseObject(response.body)
            val parsed = parseTokens(body)
            // A refresh that answers for a different account ends the session. It is cleared only
            // if the store still holds the token that was sent.
            if (parsed.accountId != current.accountId) {
                if (secrets.loadSession()?.refreshToken == refreshToken) secrets.clearSession()
                throw KhmdAccountException("账号身份校验不一致，请重新登录", retryable = false, authRequired = true)
            }
            // A change in tier or cloud limits voids the cached relay token, as in refreshSession.
            val capabilityChanged = parsed.tier != current.tier ||
                parsed.capabilities.cloudSync != current.capabilities.cloudSync ||
                parsed.capabilities.cloudBytes != current.capabilities.cloudBytes
            current = current.copy(
                accessToken = parsed.accessToken,
                refreshToken = parsed.refreshToken,
                accessExpiresAt = System.currentTimeMillis() / 1000 + parsed.expiresIn,
                relayToken = if (capabilityChanged) "" else current.relayToken,
                tokenExpiresAt = if (capabilityChanged) 0 else current.tokenExpiresAt,
                displayName = parsed.displayName,
                tier = parsed.tier,
                capabilities = parsed.capabilities
            )
            secrets.storeSession(current, true)
        } else if (response.status in listOf(400, 401)) {
            val latest = secrets.loadSession()
            if (latest == null || latest.accountId != current.accountId || latest.refreshToken == refreshToken) {
                if (latest?.refreshToken == refreshToken) secrets.clearSession()
                throw KhmdAccountException("账号登录已过期，请重新登录", retryable = false, authRequired = true)
            }
            current = latest
        } else {
            // Other statuses keep the session. They are retryable for 5xx and 429.
            throw responseError("", response, response.status in 500..599 || response.status == 429)
        }
        current
    }

    /**
     * Asks for read and write scopes for this device and vault, using the account access token.
     */
    private fun requestSyncToken(config: KhmdSyncConfig): HttpResult = request(
        "${config.controlPlaneUrl.trimEnd(*charArrayOf())}/api/v1/sync/token",
        "POST",
        JSONObject()
            .put("deviceId", config.deviceId)
            .put("vaultId", config.vaultId)
            .put("requestedScopes", JSONArray(listOf("sync:read", "sync:write"))),
        config.accessToken
    )

    /**
     * Lists the account's vaults. A missing "vaults" array yields an empty list, and a missing
     * recovery flag counts as false.
     */
    private fun listRemoteVaults(session: KhmdAccountSession): List<KhmdRemoteVault> {
        var current = session
        var response = request(
            "${current.controlPlaneUrl}/api/v1/sync/vaults",
            "GET",
            bearer = current.accessToken
        )
        if (response.status == 401) {
            current = refreshAccountSession(current)
            response = request(
                "${current.controlPlaneUrl}/api/v1/sync/vaults",
                "GET",
                bearer = current.accessToken
            )
        }
        if (response.status != 200) throw responseError("", response)
        val vaults = parseObject(response.body).optJSONArray("vaults") ?: JSONArray()
        return (0 until vaults.length()).map { index ->
            val value = vaults.getJSONObject(index)
            KhmdRemoteVault(
                vaultId = value.getString("vaultId"),
                recoveryConfigured = value.optBoolean("recoveryConfigured", false)
            )
        }
    }

    /**
     * Asks the service which vault this account uses. It returns a bound config, or null after
     * recording that the vault must be recovered.
     */
    private fun requestAccountVault(session: KhmdAccountSession): KhmdSyncConfig? {
        val requestBody = JSONObject().put("deviceId", session.deviceId)
        var current = session
        var response = request(
            "${current.controlPlaneUrl.trimEnd(*charArrayOf())}/api/v1/sync/account-vault",
            "POST",
            requestBody,
            current.accessToken
        )
        if (response.status == 401) {
            current = refreshAccountSession(current)
            response = request(
                "${current.controlPlaneUrl.trimEnd(*charArrayOf())}/api/v1/sync/account-vault",
                "POST",
                requestBody,
                current.accessToken
            )
        }
        if (response.status != 200) {
            val retryable = response.status in 500..599 || response.status == 429
            throw responseError("", response, retryable)
        }
        val body = parseObject(response.body)
        // The id is lowercased before validation. Comparisons against stored ids below also ignore
        // case.
        val vaultId = body.getString("vaultId").lowercase(Locale.ROOT)
        require(Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[1-8][0-9a-fA-F]{3}-[89abAB][0-9a-fA-F]{3}-[0-9a-fA-F]{12}$").matches(vaultId)) { "账号工作区标识无效" }
        // The service keeps no key of a device's independent vault: the key held here is used, or
        // this device waits to recover the vault.
        if (body.isNull("vaultKey")) {
            // If the device already holds this vault, its stored config, and with it the key it
            // already has, is returned unchanged.
            secrets.load()?.takeIf { it.vaultId.equals(vaultId, ignoreCase = true) }?.let { return it }
            // The recovery option is offered only when the listing marks this vault as having an
            // envelope. Otherwise the pending record says it cannot be recovered by password.
            val configured = listRemoteVaults(current).any { it.vaultId.equals(vaultId, ignoreCase = true) && it.recoveryConfigured }
            secrets.storePendingRecovery(KhmdPendingVaultRecovery(vaultId, configured))
            return null
        }
        val key = Base64.decode(body.getString("vaultKey"), Base64.NO_WRAP)
        // The vault key must decode to exactly 32 bytes.
        require(key.size == 32) { "账号工作区密钥无效" }
        val material = KhmdVaultMaterial(current.accountId, vaultId, key)
        return activateVault(current, material)
    }

    /**
     * POSTs a JSON body with the session's access token. On 401 it refreshes and posts the same
     * body once more.
     */
    private fun authorizedRequest(
        session: KhmdAccountSession,
        path: String,
        body: JSONObject
    ): HttpResult {
        val first = request("${session.controlPlaneUrl.trimEnd(*charArrayOf())}$path", "POST", body, session.accessToken)
        if (first.status != 401) return first
        val refreshed = refreshAccountSession(session)
        return request("${refreshed.controlPlaneUrl.trimEnd(*charArrayOf())}$path", "POST", body, refreshed.accessToken)
    }

    /**
     * requesterDeviceName is optional and is capped at 80 characters for display.
     */
    private fun parsePairingInspection(json: JSONObject) = KhmdPairingInspection(
        pairingId = json.getString("pairingId"),
        vaultId = json.getString("vaultId"),
        requesterDeviceId = json.getString("requesterDeviceId"),
        requesterDeviceName = json.optString("requesterDeviceName", "").take(80),
        requesterPublicKey = Base64.decode(
            json.getString("requesterPublicKey"),
            Base64.NO_WRAP
        ),
        expiresAt = parseIsoEpoch(json.getString("expiresAt"))
    )

    /**
     * Parses an ISO-8601 UTC instant into epoch seconds. A value with milliseconds matches the
     * first pattern, and one without fails it and matches the second.
     */
    private fun parseIsoEpoch(value: String): Long {
        listOf("yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX").forEach { pattern ->
            runCatching {
                // A new formatter is built for each attempt, so no SimpleDateFormat is shared
                // between threads. Non-lenient parsing rejects out-of-range fields.
                val format = SimpleDateFormat(pattern, Locale.US).apply {
                    isLenient = false
                    timeZone = TimeZone.getTimeZone("UTC")
                }
                // runCatching is inline, so this return leaves parseIsoEpoch directly. A parse
                // failure falls through to the next pattern.
                return format.parse(value)!!.time / 1000
            }
        }
        // Failure is marked retryable, because it comes from the server's data and not from user
        // input.
        throw KhmdAccountException("账号服务返回了无效的配对时间", retryable = true)
    }

    /**
     * Stores a config that binds the session to the given vault material, with no relay token yet.
     * The vault must belong to the session's account.
     */
    private fun activateVault(
        session: KhmdAccountSession,
        vault: KhmdVaultMaterial
    ): KhmdSyncConfig {
        require(vault.accountId == session.accountId) { "保险库账号不匹配" }
        val draft = KhmdSyncConfig(
            controlPlaneUrl = session.controlPlaneUrl,
            accessToken = session.accessToken,
            refreshToken = session.refreshToken,
            accessExpiresAt = session.accessExpiresAt,
            relayUrl = "",
            relayToken = "",
            tokenExpiresAt = 0,
            accountId = session.accountId,
            displayName = session.displayName,
            tier = session.tier,
            deviceId = session.deviceId,
            vaultId = vault.vaultId,
            vaultKey = vault.vaultKey,
            capabilities = session.capabilities
        )
        // The draft is written before any relay request, so the key is kept even if later steps
        // fail.
        secrets.store(draft)
        // Prefer the stored copy while it still belongs to the same account and vault.
        val stored = secrets.load()
        return if (
            stored != null &&
            stored.accountId == draft.accountId &&
            stored.vaultId.equals(draft.vaultId, ignoreCase = true)
        ) {
            stored
        } else {
            draft
        }
    }

    /**
     * Creates a 32-byte key from SecureRandom and a random version-4 UUID, which is lowercase and
     * fits the vault-id pattern checked in requestAccountVault.
     */
    private fun newVault(session: KhmdAccountSession): KhmdSyncConfig {
        val vaultKey = ByteArray(32).also(SecureRandom()::nextBytes)
        return activateVault(
            session,
            KhmdVaultMaterial(session.accountId, UUID.randomUUID().toString(), vaultKey)
        )
    }

    /**
     * Forces a relay token but tolerates retryable KhmdAccountException, returning the config
     * without a token. Non-retryable errors and other exception types propagate.
     */
    private fun ensureRelayBestEffort(config: KhmdSyncConfig): KhmdSyncConfig = try {
        ensureRelayToken(config, force = true)
    } catch (error: KhmdAccountException) {
        if (error.retryable) config else throw error
    }

    /**
     * Copies every shared field into a session. The vault key is not carried over, because
     * sessions do not hold it.
     */
    private fun toSession(config: KhmdSyncConfig) = KhmdAccountSession(
        controlPlaneUrl = config.controlPlaneUrl,
        accessToken = config.accessToken,
        refreshToken = config.refreshToken,
        accessExpiresAt = config.accessExpiresAt,
        relayUrl = config.relayUrl,
        relayToken = config.relayToken,
        tokenExpiresAt = config.tokenExpiresAt,
        accountId = config.accountId,
        displayName = config.displayName,
        tier = config.tier,
        deviceId = config.deviceId,
        vaultId = config.vaultId,
        capabilities = config.capabilities
    )

    /**
     * Uploads the wrapped key for the config's vault. Binary fields are Base64-encoded without
     * line breaks.
     */
    private fun putRecoveryEnvelope(
        config: KhmdSyncConfig,
        envelope: KhmdRecoveryEnvelope
    ): HttpResult = request(
        "${config.controlPlaneUrl}/api/v1/sync/vaults/${config.vaultId}/recovery",
        "PUT",
        JSONObject()
            .put("deviceId", config.deviceId)
            .put("envelope", JSONObject()
                .put("envelopeId", envelope.envelopeId)
                .put("version", envelope.version)
                .put("", envelope.kdf)
                .put("iterations", envelope.iterations)
                .put("salt", Base64.encodeToString(envelope.salt, Base64.NO_WRAP))
                .put("cipher", envelope.cipher)
                .put("nonce", Base64.encodeToString(envelope.nonce, Base64.NO_WRAP))
                .put("ciphertext", Base64.encodeToString(envelope.ciphertext, Base64.NO_WRAP))),
        config.accessToken
    )

    private fun getRecoveryEnvelope(
        session: KhmdAccountSession,
        vaultId: String
    ): HttpResult = request(
        "${session.controlPlaneUrl}/api/v1/sync/vaults/$vaultId/recovery",
        "GET",
        bearer = session.accessToken
    )

    /**
     * Reads back the fields that putRecoveryEnvelope writes. A missing field throws JSONException
     * and a bad Base64 value throws IllegalArgumentException.
     */
    private fun parseRecoveryEnvelope(json: JSONObject) = KhmdRecoveryEnvelope(
        envelopeId = json.getString("envelopeId"),
        version = json.getInt("version"),
        kdf = json.getString(""),
        iterations = json.getInt("iterations"),
        salt = Base64.decode(json.getString("salt"), Base64.NO_WRAP),
        cipher = json.getString("cipher"),
        nonce = Base64.decode(json.getString("nonce"), Base64.NO_WRAP),
        ciphertext = Base64.decode(json.getString("ciphertext"), Base64.NO_WRAP)
    )

    /**
     * Performs one JSON request and returns the status and body for any HTTP status. Network
     * failures become retryable KhmdAccountException, and non-HTTPS URLs become non-retryable
     * ones.
     */
    private fun request(
        url: String,
        method: String,
        body: JSONObject? = null,
        bearer: String? = null
    ): HttpResult {
        var connection: HttpsURLConnection? = null
        return try {
            // A plain http URL yields an HttpURLConnection that is not HTTPS, so this cast throws
            // before anything is sent.
            val opened = URL(url).openConnection() as HttpsURLConnection
            connection = opened
            opened.apply {
                requestMethod = method
                connectTimeout = CONNECT_TIMEOUT
                readTimeout = READ_TIMEOUT
                useCaches = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty(
                    "User-Agent",
                    "khMarkdown-Android/0.1.61"
                )
                // The Authorization header is added only for a non-blank token.
                if (!bearer.isNullOrBlank()) setRequestProperty("Authorization", "Bearer $bearer")
                if (body != null) {
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    val bytes = body.toString().toByteArray(Charsets.UTF_8)
                    doOutput = true
                    // The body length is set in advance, so the request is streamed with a fixed
                    // Content-Length instead of chunked.
                    setFixedLengthStreamingMode(bytes.size)
                    outputStream.use { output -> output.write(bytes) }
                }
            }
            // Reading responseCode sends the request and waits for the status line, within the
            // read timeout.
            val status = opened.responseCode
            HttpResult(status, opened.readResponse()).also { opened.disconnect() }
        } catch (error: IOException) {
            connection?.disconnect()
            throw KhmdAccountException(
                "" + (error.message ?: ""),
                retryable = true
            )
        } catch (error: ClassCastException) {
            // Only HTTPS URLs yield an HttpsURLConnection.
            connection?.disconnect()
            // The message states that the account service address must use HTTPS.
            throw KhmdAccountException(
                "账号服务地址必须使用 HTTPS",
                retryable = false
            )
        } catch (error: Throwable) {
            // Other failures release the connection and propagate unchanged.
            connection?.disconnect()
            throw error
        }
    }

    /**
     * Reads the success or error stream as UTF-8 text. A missing stream gives an empty body, which
     * parseObject rejects as unreadable data.
     */
    private fun HttpURLConnection.readResponse(): String {
        val stream = if (responseCode >= 400) errorStream else inputStream
        stream ?: return ""
        return stream.use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(8_192)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // The limit is 131072 bytes. With 131000 bytes already read, another 8192 would
                // make 139192, so the read stops with an IOException.
                if (output.size() + read > MAX_RESPONSE) throw IOException("服务响应过大")
                output.write(buffer, 0, read)
            }
            output.toString(Charsets.UTF_8.name())
        }
    }

    /**
     * Reads tokens and account fields. accessToken, refreshToken and account.accountId are
     * required, and a missing one throws JSONException.
     */
    private fun parseTokens(body: JSONObject): KhmdDeviceTokens {
        val account = body.getJSONObject("account")
        val accessToken = body.getString("accessToken")
        val refreshToken = body.getString("refreshToken")
        // Access-token lifetime is kept within 60 seconds to one day. A missing value gives 60.
        val expiresIn = body.optLong("expiresIn", 0).coerceIn(60, 86_400)
        val accountId = account.getString("accountId")
        // The display name falls back to a default and is capped at 80 characters. The tier
        // defaults to "free".
        val displayName = account.optString("displayName", "khMarkdown 用户").take(80)
        val tier = account.optString("tier", "free")
        val capabilities = KhmdAccountCapabilities.from(account)
        return KhmdDeviceTokens(
            accessToken = accessToken,
            refreshToken = refreshToken,
            expiresIn = expiresIn,
            accountId = accountId,
            displayName = displayName,
            tier = tier,
            capabilities = capabilities
        )
    }

    /**
     * Any unparsable body, including an empty one, becomes a retryable error.
     */
    private fun parseObject(body: String): JSONObject = runCatching { JSONObject(body) }
        .getOrElse { throw KhmdAccountException("账号服务返回了无法识别的数据", retryable = true) }

    /**
     * Converts a relay stats object into non-negative values. A negative number throws
     * IllegalArgumentException naming the field.
     */
    private fun parseCloudStorageStats(
        json: JSONObject,
        fallbackQuota: Long
    ): KhmdCloudStorageStats = KhmdCloudStorageStats(
        usedBytes = nonNegativeLong(json, "usedBytes"),
        quotaBytes = nonNegativeLong(json, "quotaBytes", fallback = fallbackQuota),
        objectCount = nonNegativeInt(json, "objectCount"),
        tombstoneCount = nonNegativeInt(json, "tombstoneCount"),
        pendingUploadCount = nonNegativeInt(json, "pendingUploadCount"),
        pendingUploadBytes = nonNegativeLong(json, "pendingUploadBytes"),
        cleanupCount = nonNegativeInt(json, "cleanupCount"),
        cleanupBytes = nonNegativeLong(json, "cleanupBytes"),
        updatedAt = nonNegativeLong(json, "updatedAt", fallback = System.currentTimeMillis())
    )

    /**
     * An absent key or JSON null uses the fallback. A present value goes through getLong, which
     * throws JSONException if it is not numeric.
     */
    private fun nonNegativeLong(json: JSONObject, name: String, fallback: Long = 0L): Long {
        val value = if (json.has(name) && !json.isNull(name)) json.getLong(name) else fallback
        require(value >= 0L) { name }
        return value
    }

    private fun nonNegativeInt(json: JSONObject, name: String): Int {
        // optInt returns 0 for an absent key and for a value that is not numeric.
        val value = json.optInt(name, 0)
        require(value >= 0) { name }
        return value
    }

    /**
     * Builds an exception from an HTTP result, using the body's "error" text or "HTTP <status>"
     * after the prefix. For example, 429 with {"error":"busy"} gives prefix+"busy", retryable, and
     * not auth-required.
     */
    private fun responseError(
        prefix: String,
        result: HttpResult,
        retryable: Boolean = result.status == 429 || result.status in 500..599
    ): KhmdAccountException {
        val detail = runCatching { JSONObject(result.body).optString("error") }.getOrDefault("")
            .ifBlank { "HTTP ${result.status}" }
        return KhmdAccountException(
            "$prefix$detail",
            retryable = retryable,
            authRequired = result.status in listOf(400, 401)
        )
    }

    /**
     * Joins the manufacturer and model, dropping blanks and an exact duplicate. The result is
     * capped at 80 characters, with a fallback name when both are empty.
     */
    private fun deviceName(): String = listOf(Build.MANUFACTURER, Build.MODEL)
        .map { it.trim() }
        .filter(String::isNotBlank)
        .distinct()
        .joinToString(" ")
        .take(80)
        .ifBlank { "Android 设备" }

    /**
     * The status code and decoded body of one response. The body is the error stream's text for
     * statuses of 400 and above.
     */
    private data class HttpResult(val status: Int, val body: String)

    companion object {
        private const val CLIENT_ID = ""
        private const val PRODUCT_CODE = ""
        /**
         * Connect and read timeouts are in milliseconds.
         */
        private const val CONNECT_TIMEOUT = 10_000
        private const val READ_TIMEOUT = 20_000
        /**
         * 128 KiB is the largest response body that readResponse will buffer.
         */
        private const val MAX_RESPONSE = 128 * 1024
        /**
         * Tokens expiring within this many seconds are treated as already expired.
         */
        private const val EXPIRY_MARGIN_SECONDS = 60L
        /**
         * Held in the companion object, so all client instances share it. Refreshes started from
         * different instances therefore cannot run at the same time.
         */
        private val refreshLock = Any()
    }
}
