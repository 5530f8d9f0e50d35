/*
 * Checks decrypted recovery material against the signed-in account and against either a vault
 * waiting to be recovered or the current vault, throwing IllegalArgumentException on any mismatch.
 */
package com.dorsania.khmarkdown

import java.security.MessageDigest

internal object KhmdOfflineRecoveryPolicy {
    // Returns true when the material restores a pending vault, false when it matches the current one
    fun validate(
        accountId: String,
        pendingVaultId: String?,
        currentVaultId: String?,
        currentVaultKey: ByteArray?,
        material: KhmdOfflineRecoveryMaterial
    ): Boolean {
        require(material.accountId == accountId) { "恢复包不属于当前登录账号" }
        // A pending vault takes precedence: only its id is compared, ignoring case, and no key is
        // checked.
        if (pendingVaultId != null) {
            require(material.vaultId.equals(pendingVaultId, ignoreCase = true)) { "恢复包与待恢复的保险库不一致" }
            return true
        }
        require(currentVaultId != null && material.vaultId.equals(currentVaultId, ignoreCase = true)) { "当前账号没有可由此恢复包恢复的保险库" }
        // A null current key fails, and otherwise the full key contents must match.
        require(currentVaultKey != null && MessageDigest.isEqual(material.vaultKey, currentVaultKey)) { "恢复包密钥与当前保险库不一致" }
        return false
    }
}
