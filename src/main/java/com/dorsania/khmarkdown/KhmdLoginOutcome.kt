/*
 * Value class pairing a state string with an optional config and recovery, null by default.
 */
package com.dorsania.khmarkdown

data class KhmdLoginOutcome(
    val state: String,
    val config: KhmdSyncConfig?,
    val recovery: KhmdPendingVaultRecovery? = null,
)
