/*
 * Keeps sync credentials in one private SharedPreferences file, with one JSON string per key, and
 * rebuilds them when read. load joins the stored session with the separately stored vault
 * material, and returns a config only when the two agree on account and vault. store writes both
 * keys in a single commit. Pending login, recovery and pairing each have their own key with load,
 * store and clear methods, and clearSession removes all five keys at once. Every loader reads
 * through read, so a missing or unparseable value comes back as null. Every writer goes through
 * write, which either commits synchronously and throws on failure, or applies in the background.
 */
package com.dorsania.khmarkdown

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import org.json.JSONObject

/**
 * The account session, the vault key and the pending authorization, recovery and pairing, each
 * kept as one JSON value in a private preferences file. Byte arrays are stored as Base64.
 */
internal class KhmdSyncSecrets(context: Context) {
    private val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The session's active vault, or null when signed out or no matching vault is stored. */
    fun load(): KhmdSyncConfig? {
        val session = loadSession() ?: return null
        // A session with no active vault id, stored as JSON null, yields no config, even when
        // vault material is stored.
        val activeVaultId = session.vaultId ?: return null
        // loadVault also returns null when the stored key is not 32 bytes.
        val vault = loadVault() ?: return null
        // The vault must belong to the session's account. Vault ids are compared ignoring case, so
        // "ABC…" and "abc…" match.
        if (vault.accountId != session.accountId || !vault.vaultId.equals(activeVaultId, ignoreCase = true)) return null
        // vaultId comes from the stored vault material rather than from the session, so it keeps
        // the vault's stored casing.
        return KhmdSyncConfig(
            controlPlaneUrl = session.controlPlaneUrl,
            accessToken = session.accessToken,
            refreshToken = session.refreshToken,
            accessExpiresAt = session.accessExpiresAt,
            relayUrl = session.relayUrl,
            relayToken = session.relayToken,
            tokenExpiresAt = session.tokenExpiresAt,
            accountId = session.accountId,
            displayName = session.displayName,
            tier = session.tier,
            deviceId = session.deviceId,
            vaultId = vault.vaultId,
            vaultKey = vault.vaultKey,
            capabilities = session.capabilities,
        )
    }

    /** Stores the config's session, with its vault as the active one, and its vault key. */
    fun store(config: KhmdSyncConfig) {
        // The session's vaultId is taken from the config, so after this store, load finds that
        // same vault active.
        val session = KhmdAccountSession(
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
            capabilities = config.capabilities,
        )
        // Both keys go through one editor and one synchronous commit, so the session and the vault
        // are saved together. A false commit makes write throw.
        write(true) {
            putString(SESSION, sessionJson(session).toString())
            // vaultJson throws for a key that is not 32 bytes while the editor is still being
            // built inside write, so neither key is saved.
            putString(VAULT, vaultJson(KhmdVaultMaterial(config.accountId, config.vaultId, config.vaultKey)).toString())
        }
    }

    fun storeVault(material: KhmdVaultMaterial) {
        // Replaces only the vault material and leaves the session's active vaultId unchanged, so
        // load returns a config only once the two match.
        write(true) { putString(VAULT, vaultJson(material).toString()) }
    }

    /**
     * A missing field makes a getter throw, and read turns that into null, so a partly stored
     * session reads as signed out.
     */
    fun loadSession(): KhmdAccountSession? = read(SESSION) { json ->
        KhmdAccountSession(
            controlPlaneUrl = json.getString("controlPlaneUrl"),
            accessToken = json.getString("accessToken"),
            refreshToken = json.getString("refreshToken"),
            accessExpiresAt = json.getLong("accessExpiresAt"),
            relayUrl = json.getString("relayUrl"),
            relayToken = json.getString("relayToken"),
            tokenExpiresAt = json.getLong("tokenExpiresAt"),
            accountId = json.getString("accountId"),
            displayName = json.getString("displayName"),
            tier = json.getString("tier"),
            deviceId = json.getString("deviceId"),
            vaultId = if (json.isNull("vaultId")) null else json.getString("vaultId"),
            // from() reads the capabilities object and the expiry beside it, as sessionJson writes them.
            capabilities = KhmdAccountCapabilities.from(json),
        )
    }

    /** commit writes synchronously, so rotated tokens are on disk before the call returns. */
    fun storeSession(session: KhmdAccountSession, commit: Boolean = false) {
        // By default this uses apply, which writes in the background and does not report a
        // failure.
        write(commit) { putString(SESSION, sessionJson(session).toString()) }
    }

    /** Signing out drops the session together with the vault key and every pending request. */
    fun clearSession() {
        // A single synchronous commit removes all five keys, so no pending login, recovery or
        // pairing outlives the session.
        write(true) {
            remove(SESSION)
            remove(VAULT)
            remove(PENDING_AUTH)
            remove(PENDING_RECOVERY)
            remove(PENDING_PAIRING)
        }
    }

    fun loadPending(): KhmdPendingAuth? = read(PENDING_AUTH) { json ->
        KhmdPendingAuth(
            deviceCode = json.getString("deviceCode"),
            userCode = json.getString("userCode"),
            verificationUri = json.getString("verificationUri"),
            verificationUriComplete = json.getString("verificationUriComplete"),
            expiresAt = json.getLong("expiresAt"),
            intervalSeconds = json.getInt("intervalSeconds"),
        )
    }

    fun storePending(pending: KhmdPendingAuth) {
        // Uses apply, so the write is asynchronous and a failure goes unreported.
        write(false) {
            putString(
                PENDING_AUTH,
                JSONObject()
                    .put("deviceCode", pending.deviceCode)
                    .put("userCode", pending.userCode)
                    .put("verificationUri", pending.verificationUri)
                    .put("verificationUriComplete", pending.verificationUriComplete)
                    .put("expiresAt", pending.expiresAt)
                    .put("intervalSeconds", pending.intervalSeconds)
                    .toString(),
            )
        }
    }

    fun clearPending() {
        write(false) { remove(PENDING_AUTH) }
    }

    fun loadPendingRecovery(): KhmdPendingVaultRecovery? = read(PENDING_RECOVERY) { json ->
        KhmdPendingVaultRecovery(json.getString("vaultId"), json.getBoolean("recoveryConfigured"))
    }

    fun storePendingRecovery(pending: KhmdPendingVaultRecovery) {
        // Unlike the pending login, a pending recovery is committed synchronously, and a failed
        // commit throws.
        write(true) {
            putString(
                PENDING_RECOVERY,
                JSONObject().put("vaultId", pending.vaultId).put("recoveryConfigured", pending.recoveryConfigured).toString(),
            )
        }
    }

    fun clearPendingRecovery() {
        write(false) { remove(PENDING_RECOVERY) }
    }

    /** An expired pairing request is dropped here, so startDevicePairing then creates a new one. */
    fun loadPendingPairing(): KhmdPendingDevicePairing? {
        // The key pair is Base64-decoded. An invalid Base64 string makes decode throw inside read,
        // so the pairing reads as absent.
        val pending = read(PENDING_PAIRING) { json ->
            KhmdPendingDevicePairing(
                pairingId = json.getString("pairingId"),
                secret = json.getString("secret"),
                manualCode = json.getString("manualCode"),
                vaultId = json.getString("vaultId"),
                requesterPrivateKey = decode(json.getString("requesterPrivateKey")),
                requesterPublicKey = decode(json.getString("requesterPublicKey")),
                expiresAt = json.getLong("expiresAt"),
            )
        } ?: return null
        // expiresAt is in seconds, so the wall clock's milliseconds are divided by 1000, and a
        // pairing that expires this very second already counts as expired. Example: with expiresAt
        // 1000 and a clock of 1000500 ms, 1000 <= 1000 holds, so the pairing is cleared.
        if (pending.expiresAt <= System.currentTimeMillis() / 1000) {
            // apply updates the in-memory preferences at once, so a repeat load in this process
            // finds nothing stored.
            clearPendingPairing()
            return null
        }
        return pending
    }

    fun storePendingPairing(pending: KhmdPendingDevicePairing) {
        // Committed synchronously, so the requester key pair is on disk before the call returns.
        write(true) {
            putString(
                PENDING_PAIRING,
                JSONObject()
                    .put("pairingId", pending.pairingId)
                    .put("secret", pending.secret)
                    .put("manualCode", pending.manualCode)
                    .put("vaultId", pending.vaultId)
                    .put("requesterPrivateKey", encode(pending.requesterPrivateKey))
                    .put("requesterPublicKey", encode(pending.requesterPublicKey))
                    .put("expiresAt", pending.expiresAt)
                    .toString(),
            )
        }
    }

    fun clearPendingPairing() {
        write(false) { remove(PENDING_PAIRING) }
    }

    /**
     * takeIf drops a key of any length other than 32 bytes. A 16-byte key, for example, reads as
     * no vault, so load returns null.
     */
    private fun loadVault(): KhmdVaultMaterial? = read(VAULT) { json ->
        KhmdVaultMaterial(json.getString("accountId"), json.getString("vaultId"), decode(json.getString("vaultKey")))
            .takeIf { it.vaultKey.size == 32 }
    }

    /**
     * Uses the same field names that loadSession reads. A null vaultId is stored as
     * JSONObject.NULL so that isNull detects it. entitlementExpiresAt is also written at the top
     * level, beside the capabilities object.
     */
    private fun sessionJson(session: KhmdAccountSession) = JSONObject()
        .put("controlPlaneUrl", session.controlPlaneUrl)
        .put("accessToken", session.accessToken)
        .put("refreshToken", session.refreshToken)
        .put("accessExpiresAt", session.accessExpiresAt)
        .put("relayUrl", session.relayUrl)
        .put("relayToken", session.relayToken)
        .put("tokenExpiresAt", session.tokenExpiresAt)
        .put("accountId", session.accountId)
        .put("displayName", session.displayName)
        .put("tier", session.tier)
        .put("deviceId", session.deviceId)
        .put("vaultId", session.vaultId ?: JSONObject.NULL)
        .put("capabilities", session.capabilities.toJson())
        .put("entitlementExpiresAt", session.capabilities.entitlementExpiresAt)

    private fun vaultJson(material: KhmdVaultMaterial): JSONObject {
        // Rejecting any key that is not 32 bytes means neither store path can save material that
        // loadVault would later drop.
        require(material.vaultKey.size == 32) { "保险库密钥必须为 32 字节" }
        return JSONObject()
            .put("accountId", material.accountId)
            .put("vaultId", material.vaultId)
            .put("vaultKey", encode(material.vaultKey))
    }

    /** A value that no longer parses reads as absent. */
    private fun <T> read(key: String, parse: (JSONObject) -> T?): T? {
        val raw = preferences.getString(key, null) ?: return null
        // runCatching covers both the JSON parsing and parse, so any exception in either yields
        // null. parse may also return null itself, as loadVault's does.
        return runCatching { parse(JSONObject(raw)) }.getOrNull()
    }

    private fun write(commit: Boolean, change: SharedPreferences.Editor.() -> Unit) {
        // The caller's edits run on a fresh editor. If they throw, the editor is never committed
        // or applied, so nothing is saved.
        val editor = preferences.edit().apply(change)
        // commit blocks and reports success, and check turns a false result into an
        // IllegalStateException. apply returns at once with no result.
        if (commit) check(editor.commit()) { "无法保存同步账号数据" } else editor.apply()
    }

    /**
     * NO_WRAP keeps the Base64 on one line, and decode reads it with the same flag.
     */
    private fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    private fun decode(value: String): ByteArray = Base64.decode(value, Base64.NO_WRAP)

    /**
     * These are the file name and the keys inside it. Renaming any of them would leave values
     * saved under the old name unread.
     */
    companion object {
        private const val PREFS = "khmd_sync_secrets"
        private const val SESSION = "session"
        private const val VAULT = "vault"
        private const val PENDING_AUTH = "pending_auth"
        private const val PENDING_RECOVERY = "pending_recovery"
        private const val PENDING_PAIRING = "pending_pairing"
    }
}
