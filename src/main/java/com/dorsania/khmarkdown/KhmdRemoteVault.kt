/*
 * Holds a remote vault's identifier and whether recovery has been set up.
 */
package com.dorsania.khmarkdown

data class KhmdRemoteVault(
    val vaultId: String,
    val recoveryConfigured: Boolean,
)
