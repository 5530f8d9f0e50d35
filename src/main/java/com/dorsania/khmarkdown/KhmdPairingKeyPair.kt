/*
 * Pairs a private key with its public key, both as raw bytes.
 */
package com.dorsania.khmarkdown

/**
 * Generated equals and hashCode compare these arrays by reference, not content.
 */
data class KhmdPairingKeyPair(
    val privateKey: ByteArray,
    val publicKey: ByteArray,
)
