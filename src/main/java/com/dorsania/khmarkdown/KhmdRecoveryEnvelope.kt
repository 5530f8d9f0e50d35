/*
 * Holds one versioned encrypted recovery payload with its KDF name, iteration count, salt, cipher
 * name and nonce.
 */
package com.dorsania.khmarkdown

internal data class KhmdRecoveryEnvelope(
    val envelopeId: String,
    val version: Int,
    val kdf: String,
    val iterations: Int,
    val salt: ByteArray,
    val cipher: String,
    val nonce: ByteArray,
    val ciphertext: ByteArray,
)
