/*
 * Builds and reads a small password-protected text file that holds a sync account id, a vault id,
 * a 32-byte vault key and a creation time. create validates the material, packs it into a binary
 * payload and encrypts it with AES-GCM under a key from KhmdVaultRecovery.derive. It writes eight
 * plain header lines, then salt, nonce and ciphertext lines. open reverses this, checking every
 * header line before it derives any key. The header text is fed to GCM as associated data, so
 * changing any header line makes decryption fail.
 */
package com.dorsania.khmarkdown

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

internal object KhmdOfflineRecoveryPackage {
    const val MIME_TYPE = "application/vnd.khmarkdown.recovery"
    const val EXTENSION = ".khmd-recovery"
    /**
     * Upper bound on a package's byte size, checked by create on its output and by open on its
     * input.
     */
    const val MAX_BYTES = 16 * 1024
    private const val MAGIC = "KHMD-OFFLINE-RECOVERY"
    private const val VERSION = 1
    private const val PAYLOAD_VERSION = 1
    /**
     * With this limit, the payload is at most 4+8+4+512+32 = 560 bytes, which becomes 576 with the
     * 16-byte GCM tag.
     */
    private const val MAX_ACCOUNT_BYTES = 512

    /**
     * Each call draws a fresh UUID, a 16-byte salt and a 12-byte nonce by default; explicit values
     * must have the same sizes, which are checked below.
     */
    fun create(
        material: KhmdOfflineRecoveryMaterial,
        password: String,
        packageId: String = UUID.randomUUID().toString(),
        salt: ByteArray = ByteArray(16).also(SecureRandom()::nextBytes),
        nonce: ByteArray = ByteArray(12).also(SecureRandom()::nextBytes)
    ): ByteArray {
        // The limit counts UTF-8 bytes, so multi-byte characters count more than once; for
        // example, 200 three-byte characters make 600 bytes and are rejected.
        require(material.accountId.isNotBlank() && material.accountId.toByteArray(Charsets.UTF_8).size <= MAX_ACCOUNT_BYTES) {
            "同步账号无效"
        }
        KhmdVaultRecovery.requireUuid(material.vaultId, "保险库 ID")
        KhmdVaultRecovery.requireUuid(packageId, "恢复包 ID")
        require(material.vaultKey.size == 32) { "保险库密钥必须为 32 字节" }
        require(material.createdAt > 0) { "恢复包时间无效" }
        require(salt.size == 16 && nonce.size == 12) { "恢复包随机参数无效" }
        // Runs only after all material checks pass; derive receives the value returned here, not
        // the raw password.
        val secret = KhmdVaultRecovery.validatePassword(password)
        val header = header(packageId, material.vaultId, material.createdAt)
        // Payload: version, createdAt, account length, account bytes, 32-byte vault key
        val plain = ByteArrayOutputStream().use { output ->
            DataOutputStream(output).use { data ->
                data.writeInt(PAYLOAD_VERSION)
                data.writeLong(material.createdAt)
                val account = material.accountId.toByteArray(Charsets.UTF_8)
                data.writeInt(account.size)
                data.write(account)
                data.write(material.vaultKey)
            }
            output.toByteArray()
        }
        val key = KhmdVaultRecovery.derive(secret, salt)
        // The finally block clears the derived key and the plaintext whether encryption succeeds
        // or throws.
        val ciphertext = try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            // The header lines are authenticated as associated data
            cipher.updateAAD(header.toByteArray(Charsets.UTF_8))
            cipher.doFinal(plain)
        } finally {
            key.fill(0)
            plain.fill(0)
        }
        val body = buildString {
            append(header)
            append("salt=").append(base64Encode(salt)).append('\n')
            append("nonce=").append(base64Encode(nonce)).append('\n')
            append("ciphertext=").append(base64Encode(ciphertext)).append('\n')
        }.toByteArray(Charsets.UTF_8)
        // After this, the ciphertext exists only as its Base64 copy inside body.
        ciphertext.fill(0)
        // The size is checked after the body is built, so an oversized result throws
        // IllegalStateException instead of being returned.
        check(body.size <= MAX_BYTES) { "恢复包过大" }
        return body
    }

    fun open(bytes: ByteArray, password: String): KhmdOfflineRecoveryMaterial {
        require(bytes.isNotEmpty() && bytes.size <= MAX_BYTES) { "恢复包大小无效" }
        val text = bytes.toString(Charsets.UTF_8)
        require('\u0000' !in text) { "恢复包格式无效" }
        // Both LF and CRLF endings are accepted, and trailing line breaks are trimmed before
        // splitting.
        val lines = text.trimEnd('\r', '\n').split(Regex("\\r?\\n"))
        // There must be exactly 11 lines: the magic line, seven name=value header lines, then
        // salt, nonce and ciphertext.
        require(lines.size == 11 && lines[0] == MAGIC) { "恢复包格式无效" }
        val version = value(lines[1], "version").toIntOrNull()
        val packageId = value(lines[2], "packageId")
        val vaultId = value(lines[3], "vaultId")
        val createdAt = value(lines[4], "createdAt").toLongOrNull()
        // Every fixed header field must equal what header writes, so unsupported packages are
        // refused before any key derivation.
        require(version == VERSION && createdAt != null && createdAt > 0) { "不支持的恢复包格式" }
        require(value(lines[5], "kdf") == "PBKDF2-HMAC-SHA256") { "不支持的恢复包格式" }
        require(value(lines[6], "iterations").toIntOrNull() == 600000) { "不支持的恢复包格式" }
        require(value(lines[7], "cipher") == "AES-256-GCM") { "不支持的恢复包格式" }
        KhmdVaultRecovery.requireUuid(packageId, "恢复包 ID")
        KhmdVaultRecovery.requireUuid(vaultId, "保险库 ID")
        val salt = decode(value(lines[8], "salt"), 16, "恢复包盐值")
        val nonce = decode(value(lines[9], "nonce"), 12, "恢复包随机数")
        // Any IllegalArgumentException from decoding or from these checks is rewrapped under one
        // ciphertext message.
        val ciphertext = try {
            val ciphertextLine = value(lines[10], "ciphertext")
            base64Decode(ciphertextLine).also {
                require(base64Encode(it) == ciphertextLine) { "恢复包密文无效" }
                require(it.size in 61..576) { "恢复包密文无效" }
            }
        } catch (error: IllegalArgumentException) {
            throw IllegalArgumentException("恢复包密文无效", error)
        }
        // The AAD is rebuilt from the first eight lines with LF endings and a trailing newline,
        // matching header byte for byte even when the file used CRLF.
        val aad = lines.take(8).joinToString(separator = "\n", postfix = "\n")
        val secret = KhmdVaultRecovery.validatePassword(password)
        val key = KhmdVaultRecovery.derive(secret, salt)
        val plain = try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            cipher.updateAAD(aad.toByteArray(Charsets.UTF_8))
            cipher.doFinal(ciphertext)
        } catch (error: Throwable) {
            throw IllegalArgumentException("恢复包密码不正确或文件已损坏", error)
        } finally {
            key.fill(0)
        }
        try {
            val data = DataInputStream(ByteArrayInputStream(plain))
            // The createdAt sealed inside the ciphertext must equal the plain header value.
            require(data.readInt() == PAYLOAD_VERSION && data.readLong() == createdAt) { "恢复包内容无效" }
            val accountSize = data.readInt()
            require(accountSize in 1..MAX_ACCOUNT_BYTES) { "恢复包账号无效" }
            val accountBytes = ByteArray(accountSize)
            data.readFully(accountBytes)
            val accountId = accountBytes.toString(Charsets.UTF_8)
            val vaultKey = ByteArray(32)
            data.readFully(vaultKey)
            // Trailing bytes are rejected, and the account must re-encode to the same bytes, which
            // refuses invalid UTF-8 that decoding would have replaced.
            require(data.read() == -1 && accountId.isNotBlank() && accountId.toByteArray(Charsets.UTF_8).contentEquals(accountBytes)) {
                "恢复包内容无效"
            }
            return KhmdOfflineRecoveryMaterial(accountId, vaultId, vaultKey, createdAt)
        } catch (error: IllegalArgumentException) {
            throw error
        } catch (error: Throwable) {
            throw IllegalArgumentException("恢复包内容无效", error)
        } finally {
            plain.fill(0)
        }
    }

    private fun header(packageId: String, vaultId: String, createdAt: Long): String =
        "$MAGIC\nversion=$VERSION\npackageId=$packageId\nvaultId=$vaultId\ncreatedAt=$createdAt\n" +
            "kdf=PBKDF2-HMAC-SHA256\niterations=600000\ncipher=AES-256-GCM\n"

    /**
     * Requires the exact name= prefix and a non-empty value, so a bare "salt=" line is refused.
     */
    private fun value(line: String, name: String): String {
        val prefix = "$name="
        require(line.startsWith(prefix) && line.length > prefix.length) { "恢复包格式无效" }
        return line.substring(prefix.length)
    }

    // Accepts only canonical Base64 of the exact expected size
    private fun decode(value: String, size: Int, label: String): ByteArray =
        try {
            base64Decode(value).also { require(base64Encode(it) == value && it.size == size) { "$label 无效" } }
        } catch (error: IllegalArgumentException) {
            throw IllegalArgumentException("$label 无效", error)
        }

    private const val BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"

    /**
     * Emits four characters for each group of up to three bytes and pads a short last group with
     * '='; for example, 16 salt bytes give 24 characters ending in "==".
     */
    private fun base64Encode(bytes: ByteArray): String = buildString(((bytes.size + 2) / 3) * 4) {
        var index = 0
        while (index < bytes.size) {
            val first = bytes[index++].toInt() and 0xff
            val second = bytes.getOrElse(index) { 0 }.toInt() and 0xff
            val hasSecond = index < bytes.size
            if (hasSecond) index++
            val third = bytes.getOrElse(index) { 0 }.toInt() and 0xff
            val hasThird = index < bytes.size
            if (hasThird) index++
            append(BASE64[first ushr 2])
            append(BASE64[((first and 0x03) shl 4) or (second ushr 4)])
            append(if (hasSecond) BASE64[((second and 0x0f) shl 2) or (third ushr 6)] else '=')
            append(if (hasThird) BASE64[third and 0x3f] else '=')
        }
    }

    private fun base64Decode(value: String): ByteArray {
        require(value.length > 0 && value.length % 4 == 0) { "Base64 格式无效" }
        // Only one or two trailing '=' characters count as padding.
        val padding = when {
            value.endsWith("==") -> 2
            value.endsWith("=") -> 1
            else -> 0
        }
        // '=' may appear only in the trailing padding, never inside the string.
        require(value.dropLast(padding).none { it == '=' }) { "Base64 格式无效" }
        // For example, 24 characters ending in "==" give 6*3-2 = 16 bytes.
        val output = ByteArray((value.length / 4) * 3 - padding)
        var outputIndex = 0
        var index = 0
        while (index < value.length) {
            val a = BASE64.indexOf(value[index++])
            val b = BASE64.indexOf(value[index++])
            // Padding positions decode as zero so the bit arithmetic below still works; the
            // guarded writes then skip bytes past the end of output.
            val c = if (value[index] == '=') 0 else BASE64.indexOf(value[index])
            index++
            val d = if (value[index] == '=') 0 else BASE64.indexOf(value[index])
            index++
            require(a >= 0 && b >= 0 && c >= 0 && d >= 0) { "Base64 格式无效" }
            if (outputIndex < output.size) output[outputIndex++] = ((a shl 2) or (b ushr 4)).toByte()
            if (outputIndex < output.size) output[outputIndex++] = (((b and 0x0f) shl 4) or (c ushr 2)).toByte()
            if (outputIndex < output.size) output[outputIndex++] = (((c and 0x03) shl 6) or d).toByte()
        }
        return output
    }
}
