package com.dorsania.khmarkdown

/** Pairing identifier, secret, vault and requester key shared for pairing. */
data class KhmdPairingPayload(
    val pairingId: String,
    val secret: String,
    val vaultId: String,
    val requesterPublicKey: ByteArray,
)
