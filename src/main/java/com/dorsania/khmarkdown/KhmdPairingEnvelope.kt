package com.dorsania.khmarkdown

/** Encrypted pairing response. */
data class KhmdPairingEnvelope(
    val responderPublicKey: ByteArray,
    val nonce: ByteArray,
    val ciphertext: ByteArray,
)
