package com.dorsania.khmarkdown

/** State of a pairing claim, with the encrypted response once one is available. */
data class KhmdPairingClaim(
    val state: String,
    val expiresAt: Long = 0L,
    val vaultId: String? = null,
    val requesterPublicKey: ByteArray? = null,
    val responderDeviceId: String? = null,
    val envelope: KhmdPairingEnvelope? = null,
)
