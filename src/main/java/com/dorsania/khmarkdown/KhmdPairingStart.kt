package com.dorsania.khmarkdown

/** Pairing material, including the manual code and expiry. */
data class KhmdPairingStart(
    val pairingId: String,
    val secret: String,
    val manualCode: String,
    val vaultId: String,
    val requesterPublicKey: ByteArray,
    val expiresAt: Long,
)
