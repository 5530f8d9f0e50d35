/*
 * Pairs a vault id with whether recovery is configured for it.
 */
package com.dorsania.khmarkdown

data class KhmdPendingVaultRecovery(
    val vaultId: String,
    val recoveryConfigured: Boolean,
)
