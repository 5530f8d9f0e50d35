package com.dorsania.khmarkdown

/** Details of a pairing request. */
data class KhmdPairingInspection(
    val pairingId: String,
    val vaultId: String,
    val requesterDeviceId: String,
    val requesterDeviceName: String,
    val requesterPublicKey: ByteArray,
    val expiresAt: Long,
)
