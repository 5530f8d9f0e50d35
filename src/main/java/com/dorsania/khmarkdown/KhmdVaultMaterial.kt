package com.dorsania.khmarkdown

/**
 * A vault bound to an account. The generated equals and hashCode compare vaultKey by reference.
 */
data class KhmdVaultMaterial(
    val accountId: String,
    val vaultId: String,
    val vaultKey: ByteArray,
)
