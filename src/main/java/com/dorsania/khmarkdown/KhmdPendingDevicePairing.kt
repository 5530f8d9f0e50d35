/*
 * Holds one in-progress device pairing: its ids, secret, manual code, target vault, requester key
 * pair and expiry time.
 */
package com.dorsania.khmarkdown

internal data class KhmdPendingDevicePairing(
    val pairingId: String,
    val secret: String,
    val manualCode: String,
    val vaultId: String,
    val requesterPrivateKey: ByteArray,
    val requesterPublicKey: ByteArray,
    val expiresAt: Long,
)
