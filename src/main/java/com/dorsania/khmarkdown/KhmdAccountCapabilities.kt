/*
 * Models account feature flags and a storage quota, read from account JSON by from, written out
 * flat by toJson, with legacy as a fixed fallback.
 */
package com.dorsania.khmarkdown

import org.json.JSONException
import org.json.JSONObject

data class KhmdAccountCapabilities(
    val cloudSync: Boolean,
    val cloudBytes: Long,
    val aiTools: Boolean,
    val previewChannel: Boolean,
    val entitlementExpiresAt: String? = null,
) {
    /**
     * JSONObject.put with a null value removes the key, so a null expiry is simply absent from the
     * output.
     */
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject()
        .put("cloudSync", cloudSync)
        .put("cloudBytes", cloudBytes)
        .put("aiTools", aiTools)
        .put("previewChannel", previewChannel)
        .put("entitlementExpiresAt", entitlementExpiresAt)

    companion object {
        /** Fallback capabilities: cloud sync with 100 MiB of storage, no other features. */
        fun legacy(): KhmdAccountCapabilities = KhmdAccountCapabilities(
            cloudSync = true,
            cloudBytes = 100L * 1024L * 1024L,
            aiTools = false,
            previewChannel = false,
        )

        // Flags come from the nested capabilities object but the expiry from the account's top
        // level; missing keys read as false or 0, and a blank or missing expiry becomes null.
        fun from(account: JSONObject): KhmdAccountCapabilities {
            // An absent or non-object capabilities entry yields an empty object, so every flag
            // takes its default.
            val capabilities = account.optJSONObject("capabilities") ?: JSONObject()
            return KhmdAccountCapabilities(
                cloudSync = capabilities.optBoolean("cloudSync", false),
                cloudBytes = capabilities.optLong("cloudBytes", 0L).coerceAtLeast(0L),
                aiTools = capabilities.optBoolean("aiTools", false),
                previewChannel = capabilities.optBoolean("previewChannel", false),
                entitlementExpiresAt = account.optString("entitlementExpiresAt", "").ifBlank { null },
            )
        }
    }
}
