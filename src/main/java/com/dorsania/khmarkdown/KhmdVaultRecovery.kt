package com.dorsania.khmarkdown

import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Wraps a vault key under a recovery password: PBKDF2-HMAC-SHA256 with 600000 iterations and a
 * 16-byte salt, then AES-256-GCM with a 12-byte nonce. The envelope's parameters and the vault id
 * are the associated data, so another vault id or a changed parameter fails the tag check.
 */
internal object KhmdVaultRecovery {
    private const val VERSION = 1
    private const val KDF = "PBKDF2-HMAC-SHA256"
    private const val ITERATIONS = 600000
    private const val CIPHER = "AES-256-GCM"
    private val UUID_PATTERN = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")

    /** Returns the password as characters for [derive]. */
    fun validatePassword(password: String): CharArray {
        require(password.length in 8..256) { "恢复密码需为 8 到 256 个字符" }
        return password.toCharArray()
    }

    fun requireUuid(value: String, label: String) {
        require(UUID_PATTERN.matches(value)) { "$label 无效" }
    }

    /** A 32-byte key. The caller wipes it after use. */
    fun derive(secret: CharArray, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(secret, salt, ITERATIONS, 256)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }

    fun wrap(vaultKey: ByteArray, vaultId: String, password: String): KhmdRecoveryEnvelope {
        require(vaultKey.size == 32) { "保险库密钥必须为 32 字节" }
        val secret = validatePassword(password)
        val envelopeId = UUID.randomUUID().toString()
        val salt = ByteArray(16).also(SecureRandom()::nextBytes)
        val nonce = ByteArray(12).also(SecureRandom()::nextBytes)
        val key = derive(secret, salt)
        secret.fill('\u0000')
        val ciphertext = try {
            cipher(Cipher.ENCRYPT_MODE, key, nonce, aad(envelopeId, VERSION, KDF, ITERATIONS, CIPHER, vaultId)).doFinal(vaultKey)
        } finally {
            key.fill(0)
        }
        return KhmdRecoveryEnvelope(envelopeId, VERSION, KDF, ITERATIONS, salt, CIPHER, nonce, ciphertext)
    }

    /** Throws when the password, the vault id or any envelope field does not match. */
    fun unwrap(vaultId: String, password: String, envelope: KhmdRecoveryEnvelope): ByteArray {
        require(
            envelope.version == VERSION && envelope.kdf == KDF && envelope.iterations == ITERATIONS &&
                envelope.cipher == CIPHER && envelope.salt.size == 16 && envelope.nonce.size == 12,
        ) { "不支持的恢复密钥格式" }
        val secret = validatePassword(password)
        val key = derive(secret, envelope.salt)
        secret.fill('\u0000')
        val vaultKey = try {
            cipher(Cipher.DECRYPT_MODE, key, envelope.nonce, aad(envelope.envelopeId, envelope.version, envelope.kdf, envelope.iterations, envelope.cipher, vaultId))
                .doFinal(envelope.ciphertext)
        } finally {
            key.fill(0)
        }
        require(vaultKey.size == 32) { "恢复密钥内容无效" }
        return vaultKey
    }

    private fun cipher(mode: Int, key: ByteArray, nonce: ByteArray, aad: ByteArray): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            updateAAD(aad)
        }

    private fun aad(envelopeId: String, version: Int, kdf: String, iterations: Int, cipher: String, vaultId: String): ByteArray =
        "KHMD-VAULT-RECOVERY\n$version\n$envelopeId\n${vaultId.lowercase()}\n$kdf\n$iterations\n$cipher".toByteArray(Charsets.UTF_8)
}
