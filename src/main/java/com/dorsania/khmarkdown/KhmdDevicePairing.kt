/*
 * Pairs two devices by carrying a requester's P-256 public key, a pairing id, a secret and a vault
 * id inside a khmd-pair URI, then moving a 32-byte vault key to the requester with ECDH,
 * HKDF-SHA256 and AES-GCM. The requester generates a key pair and encodes a payload. The responder
 * decodes it and calls wrapVaultKey, by default with a fresh key pair of its own, and hands back
 * the envelope. The requester calls unwrapVaultKey with the same ids and its private key. Both
 * sides rebuild the same associated data from the ids and both public keys, so any mismatch makes
 * decryption fail. No state is kept between calls.
 */
package com.dorsania.khmarkdown

import java.io.ByteArrayOutputStream
import java.net.URI
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets

object KhmdDevicePairing {
    private const val SCHEME = "khmd-pair"
    private const val VERSION = "v1"
    private const val BASE64_URL =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"
    /**
     * Accepts either hex case with a version digit of 1 to 8 and a variant digit of 8, 9, a or b;
     * ids are lowercased when encoded and in the associated data.
     */
    private val UUID_PATTERN = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[1-8][0-9a-fA-F]{3}-[89abAB][0-9a-fA-F]{3}-[0-9a-fA-F]{12}$")
    /**
     * 43 unpadded base64url characters carry 258 bits, which is exactly the canonical length for
     * 32 bytes.
     */
    private val SECRET_PATTERN = Regex("^[A-Za-z0-9_-]{43}$")

    /**
     * Keys are returned as PKCS#8 private and X.509 public encodings, the forms agree and
     * validatePublicKey parse back.
     */
    fun generateKeyPair(): KhmdPairingKeyPair = KeyPairGenerator.getInstance("EC").run {
        initialize(ECGenParameterSpec("secp256r1"), SecureRandom())
        generateKeyPair().let { KhmdPairingKeyPair(it.private.encoded, it.public.encoded) }
    }

    fun encodePayload(payload: KhmdPairingPayload): String {
        validatePayload(payload)
        val key = base64UrlEncode(payload.requesterPublicKey)
        val pairing = payload.pairingId.lowercase(Locale.ROOT)
        val secret = payload.secret
        val vault = payload.vaultId.lowercase(Locale.ROOT)
        return "$SCHEME://$VERSION/" + pairing + "?secret=" + secret + "&vault=" + vault + "&key=" + key
    }

    fun decodePayload(raw: String): KhmdPairingPayload {
        // The length bound applies to the untrimmed input.
        require(raw.length in 80..700) { "配对二维码内容无效" }
        val uri = URI(raw.trim())
        require(
            uri.scheme == SCHEME &&
                uri.host == VERSION &&
                uri.port == -1 &&
                uri.fragment == null &&
                uri.userInfo == null
        ) { "配对二维码协议无效" }
        val pairingId = uri.path.orEmpty().removePrefix("/")
        require(!pairingId.contains('/')) { "配对会话无效" }
        // The raw query is used so values are taken exactly as written, and each field splits only
        // on its first '='.
        val fields = uri.rawQuery.orEmpty()
            .split('&')
            .filter(String::isNotBlank)
            .map {
                val pair = it.split('=', limit = 2)
                require(pair.size == 2 && pair[0] in setOf("secret", "vault", "key")) { "配对二维码字段无效" }
                pair[0] to pair[1]
            }
        // A repeated field name leaves fewer than three distinct names, so duplicates are rejected
        // here.
        require(fields.size == 3 && fields.map(Pair<String, String>::first).toSet().size == 3) { "配对二维码字段不完整" }
        val values = fields.toMap()
        // Any decoding failure, including a non-canonical encoding, is reported as an invalid
        // public key.
        val requesterPublicKey = runCatching { base64UrlDecode(values.getValue("key")) }
            .getOrElse { throw IllegalArgumentException("配对公钥无效") }
        val payload = KhmdPairingPayload(
            pairingId,
            values.getValue("secret"),
            values.getValue("vault"),
            requesterPublicKey
        )
        // Rechecks the UUID forms and secret length and parses the key as an EC point.
        validatePayload(payload)
        return payload
    }

    fun fingerprint(publicKey: ByteArray): String {
        validatePublicKey(publicKey)
        val digest = MessageDigest.getInstance("SHA-256").digest(publicKey)
        // Takes the first 6 digest bytes as two-digit lowercase hex joined by hyphens, e.g.
        // "1a-2b-3c-4d-5e-6f", always 17 characters.
        return digest.take(6).joinToString("-") { "%02x".format(it) }
    }

    fun wrapVaultKey(
        vaultKey: ByteArray,
        pairingId: String,
        vaultId: String,
        requesterDeviceId: String,
        responderDeviceId: String,
        requesterPublicKey: ByteArray,
        responderKeys: KhmdPairingKeyPair = generateKeyPair(),
        nonce: ByteArray = ByteArray(12).also(SecureRandom()::nextBytes)
    ): KhmdPairingEnvelope {
        require(vaultKey.size == 32) { "保险库密钥无效" }
        require(nonce.size == 12) { "配对随机数无效" }
        validatePublicKey(requesterPublicKey)
        validatePublicKey(responderKeys.publicKey)
        // The requester later derives the same secret from its private key and this responder
        // public key.
        val sharedSecret = agree(responderKeys.privateKey, requesterPublicKey)
        val aad = aad(
            pairingId, vaultId, requesterDeviceId, responderDeviceId,
            requesterPublicKey, responderKeys.publicKey
        )
        // Hashing the associated data into the HKDF salt ties the wrapping key to these exact ids
        // and keys.
        val transcript = MessageDigest.getInstance("SHA-256").digest(aad)
        val wrappingKey = hkdf(
            sharedSecret, transcript, "khmd-device-pair-v1".toByteArray(Charsets.UTF_8), 32
        )
        // The shared secret and wrapping key are zeroed once they are no longer needed.
        sharedSecret.fill(0)
        val ciphertext = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(wrappingKey, "AES"), GCMParameterSpec(128, nonce))
            updateAAD(aad)
            // Output is the 32-byte key followed by a 16-byte tag, the 48 bytes unwrapVaultKey
            // requires.
            doFinal(vaultKey)
        }
        wrappingKey.fill(0)
        // The nonce is copied so later changes to the caller's array cannot alter the envelope.
        return KhmdPairingEnvelope(responderKeys.publicKey, nonce.copyOf(), ciphertext)
    }

    fun unwrapVaultKey(
        envelope: KhmdPairingEnvelope,
        requesterPrivateKey: ByteArray,
        pairingId: String,
        vaultId: String,
        requesterDeviceId: String,
        responderDeviceId: String,
        requesterPublicKey: ByteArray
    ): ByteArray {
        // 48 bytes is a 32-byte vault key plus the 128-bit GCM tag.
        require(envelope.nonce.size == 12 && envelope.ciphertext.size == 48) { "配对密文长度无效" }
        validatePublicKey(requesterPublicKey)
        validatePublicKey(envelope.responderPublicKey)
        val sharedSecret = agree(requesterPrivateKey, envelope.responderPublicKey)
        val aad = aad(
            pairingId, vaultId, requesterDeviceId, responderDeviceId,
            requesterPublicKey, envelope.responderPublicKey
        )
        val transcript = MessageDigest.getInstance("SHA-256").digest(aad)
        val wrappingKey = hkdf(
            sharedSecret, transcript, "khmd-device-pair-v1".toByteArray(Charsets.UTF_8), 32
        )
        sharedSecret.fill(0)
        // If any id, key or byte differs from the wrapping side, tag verification makes doFinal
        // throw; the finally block zeroes the wrapping key on both paths.
        return try {
            Cipher.getInstance("AES/GCM/NoPadding").run {
                init(
                    Cipher.DECRYPT_MODE, SecretKeySpec(wrappingKey, "AES"),
                    GCMParameterSpec(128, envelope.nonce)
                )
                updateAAD(aad)
                doFinal(envelope.ciphertext)
            }.also { require(it.size == 32) }
        } finally {
            wrappingKey.fill(0)
        }
    }

    private fun validatePayload(payload: KhmdPairingPayload) {
        require(
            payload.pairingId.matches(UUID_PATTERN) &&
                payload.vaultId.matches(UUID_PATTERN)
        ) { "配对会话无效" }
        require(payload.secret.matches(SECRET_PATTERN)) { "配对密钥无效" }
        validatePublicKey(payload.requesterPublicKey)
    }

    private fun validatePublicKey(encoded: ByteArray) {
        // The size range is checked before parsing; a P-256 key in X.509 form is 91 bytes.
        require(encoded.size in 65..160) { "配对公钥长度无效" }
        val key = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(encoded)) as? ECPublicKey
            ?: throw IllegalArgumentException("配对公钥算法无效")
        // Only the field and order sizes are compared, both of which are 256 bits for secp256r1.
        require(
            key.params.curve.field.fieldSize == 256 &&
                key.params.order.bitLength() == 256
        ) { "配对公钥曲线无效" }
    }

    private fun agree(privateKey: ByteArray, publicKey: ByteArray): ByteArray {
        val keys = KeyFactory.getInstance("EC")
        return KeyAgreement.getInstance("ECDH").run {
            // The curve comes from the encoded keys themselves, so both keys must be on the same
            // curve.
            init(keys.generatePrivate(PKCS8EncodedKeySpec(privateKey)))
            doPhase(keys.generatePublic(X509EncodedKeySpec(publicKey)), true)
            generateSecret()
        }
    }

    private fun aad(
        pairingId: String,
        vaultId: String,
        requesterDeviceId: String,
        responderDeviceId: String,
        requesterPublicKey: ByteArray,
        responderPublicKey: ByteArray
    ): ByteArray = listOf(
        "khmd-device-pair", "", pairingId.lowercase(Locale.ROOT),
        vaultId.lowercase(Locale.ROOT), requesterDeviceId, responderDeviceId,
        base64UrlEncode(requesterPublicKey), base64UrlEncode(responderPublicKey)
    ).joinToString("\n").toByteArray(Charsets.UTF_8)

    private fun base64UrlEncode(input: ByteArray): String {
        // Capacity matches the unpadded output length, e.g. 65 bytes gives (260 + 2) / 3 = 87.
        val output = StringBuilder((input.size * 4 + 2) / 3)
        var index = 0
        while (index < input.size) {
            val first = input[index++].toInt() and 255
            // A value of -1 marks a missing byte in the final group.
            val second = if (index < input.size) input[index++].toInt() and 255 else -1
            val third = if (index < input.size) input[index++].toInt() and 255 else -1
            output.append(BASE64_URL[first ushr 2])
            output.append(BASE64_URL[((first and 3) shl 4) or if (second >= 0) second ushr 4 else 0])
            // A 1-byte tail yields 2 characters and a 2-byte tail yields 3; no '=' padding is
            // written.
            if (second >= 0) output.append(BASE64_URL[((second and 15) shl 2) or if (third >= 0) third ushr 6 else 0])
            if (third >= 0) output.append(BASE64_URL[third and 63])
        }
        return output.toString()
    }

    private fun base64UrlDecode(input: String): ByteArray {
        // A remainder of 1 cannot come from an unpadded encoding, and this check also keeps the
        // input[position + 1] read in bounds.
        require(
            input.isNotEmpty() &&
                input.length % 4 != 1 &&
                input.all { it in BASE64_URL }
        )
        val raw = java.io.ByteArrayOutputStream(input.length * 3 / 4)
        var position = 0
        while (position < input.length) {
            val remaining = input.length - position
            val first = BASE64_URL.indexOf(input[position])
            val second = BASE64_URL.indexOf(input[position + 1])
            // In the last group, 2 characters give one byte and 3 characters give two.
            val third = if (remaining > 2) BASE64_URL.indexOf(input[position + 2]) else -1
            val fourth = if (remaining > 3) BASE64_URL.indexOf(input[position + 3]) else -1
            position += minOf(4, remaining)
            // write keeps only the low 8 bits, so the high bits pushed up by shl are dropped.
            raw.write((first shl 2) or (second ushr 4))
            if (third >= 0) raw.write(((second and 15) shl 4) or (third ushr 2))
            if (fourth >= 0) raw.write(((third and 3) shl 6) or fourth)
        }
        val decoded = raw.toByteArray()
        // Only canonical encodings are accepted.
        require(base64UrlEncode(decoded) == input)
        return decoded
    }

    private fun hmac(key: ByteArray, input: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256"))
            doFinal(input)
        }

    // HKDF with HMAC-SHA256: extract with the salt, then expand with the info.
    private fun hkdf(
        inputKey: ByteArray, salt: ByteArray, info: ByteArray, length: Int
    ): ByteArray {
        // Extract step: HMAC keyed by the salt over the ECDH secret gives the pseudorandom key.
        val pseudoRandomKey = hmac(salt, inputKey)
        val output = ByteArrayOutputStream()
        var previous = ByteArray(0)
        var counter = 1
        while (output.size() < length) {
            // Each block is HMAC(prk, previous block || info || counter); the 32 bytes asked for
            // here need one block.
            previous = hmac(pseudoRandomKey, previous + info + byteArrayOf(counter.toByte()))
            output.write(previous)
            counter += 1
        }
        pseudoRandomKey.fill(0)
        // Trims the last block so exactly length bytes are returned.
        return output.toByteArray().copyOf(length)
    }
}
