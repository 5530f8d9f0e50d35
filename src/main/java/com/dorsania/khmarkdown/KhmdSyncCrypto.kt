/*
 * Encrypts and decrypts sync objects as framed AES-256-GCM messages, either in memory or streamed
 * between files. Each path derives a per-object key from the 32-byte vault key and the object id.
 * Each path also binds vault id, object id, revision id and operation as associated data, so
 * decryption needs the same values used to encrypt. The file variants write a randomly named
 * temporary file beside the target. They rename it over the target only after the whole stream has
 * been processed and synced.
 */
package com.dorsania.khmarkdown

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * v2 云端同步密文帧编解码器。
 *
 * 同步帧格式：`KHMD`、`0x02`、12 字节 nonce、AES-GCM ciphertext+tag。
 */
object KhmdSyncCrypto {
    /**
     * Frame signature, compared byte for byte on decrypt; its 4-byte length feeds every header
     * offset below.
     */
    private val MAGIC = byteArrayOf(0x4B, 0x48, 0x4D, 0x44)

    private fun hmac(key: ByteArray, value: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(value)

    /**
     * Extract then expand: the salt keys an HMAC over the input key to give prk, then blocks
     * HMAC(prk, previous block + info + counter) are appended until length is reached and the
     * excess is cut off. With length 32 one block suffices; length 40 would take two 32-byte
     * blocks truncated to 40.
     */
    private fun hkdf(inputKey: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray {
        val prk = hmac(salt, inputKey)
        val output = ByteArrayOutputStream()
        var block = ByteArray(0)
        var counter = 1
        while (output.size() < length) {
            // The counter is a single byte, so length must stay within 255 blocks of 32 bytes.
            block = hmac(prk, block + info + byteArrayOf(counter.toByte()))
            output.write(block)
            counter += 1
        }
        return output.toByteArray().copyOf(length)
    }

    /**
     * The vault key first yields a content root, which is then expanded with the object id as
     * salt. This gives each distinct object id its own AES-256 key under the same vault key.
     */
    private fun objectKey(vaultKey: ByteArray, objectId: String): ByteArray {
        require(vaultKey.size == 32)
        val contentRoot = hkdf(
            vaultKey,
            ByteArray(32),
            "khmd-v2-content-root".toByteArray(),
            32
        )
        return hkdf(
            contentRoot,
            objectId.toByteArray(),
            "khmd-v2-object-key".toByteArray(),
            32
        )
    }

    /**
     * Changing any of the four fields, or the fixed prefix, makes the GCM tag check on decryption
     * fail.
     */
    fun aad(vaultId: String, objectId: String, revisionId: String, operation: String): ByteArray =
        "2\nAES-256-GCM\n$vaultId\n$objectId\n$revisionId\n$operation".toByteArray()

    /**
     * Returns the whole frame in memory. A 100-byte plaintext becomes 4 magic + 1 version + 12
     * nonce + 116 ciphertext-and-tag = 133 bytes. Without a caller nonce, a fresh random one is
     * drawn per call.
     */
    fun encrypt(
        vaultKey: ByteArray,
        vaultId: String,
        objectId: String,
        revisionId: String,
        operation: String,
        plaintext: ByteArray,
        nonce: ByteArray = ByteArray(12).also(SecureRandom()::nextBytes)
    ): ByteArray {
        require(vaultKey.size == 32)
        require(nonce.size == 12)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(objectKey(vaultKey, objectId), "AES"), GCMParameterSpec(128, nonce))
            updateAAD(aad(vaultId, objectId, revisionId, operation))
        }
        val ciphertext = cipher.doFinal(plaintext)
        return ByteBuffer.allocate(MAGIC.size + 1 + nonce.size + ciphertext.size)
            .put(MAGIC)
            .put(2)
            .put(nonce)
            .put(ciphertext)
            .array()
    }

    /**
     * Key and associated data are rebuilt from the arguments, not read from the frame, so they
     * must match what encrypt was given.
     */
    fun decrypt(
        vaultKey: ByteArray,
        vaultId: String,
        objectId: String,
        revisionId: String,
        operation: String,
        envelope: ByteArray
    ): ByteArray {
        require(vaultKey.size == 32)
        // 33 bytes is the smallest valid frame: the 17-byte header plus a 16-byte tag around an
        // empty plaintext.
        require(envelope.size >= MAGIC.size + 1 + 12 + 16) { "同步密文长度无效" }
        require(envelope.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)) { "同步密文头无效" }
        require(envelope[MAGIC.size] == 2.toByte()) { "不支持的同步加密协议" }
        val nonceStart = MAGIC.size + 1
        val ciphertextStart = nonceStart + 12
        val nonce = envelope.copyOfRange(nonceStart, ciphertextStart)
        val ciphertext = envelope.copyOfRange(ciphertextStart, envelope.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(objectKey(vaultKey, objectId), "AES"), GCMParameterSpec(128, nonce))
            updateAAD(aad(vaultId, objectId, revisionId, operation))
        }
        // doFinal throws when the tag does not verify, covering a wrong key, altered bytes or
        // mismatched associated data.
        return cipher.doFinal(ciphertext)
    }

    /**
     * Size and lowercase hex SHA-256 of the complete frame on disk, not of the plaintext.
     */
    data class EncryptedFile(val byteSize: Long, val sha256: String)

    /**
     * 以流式方式写入加密文件，避免把完整正文或密文留在 JVM 堆中。
     * 返回的长度与 digest 均针对写出的完整密文帧（头、nonce、密文与 tag）。
     */
    fun encryptToFile(
        vaultKey: ByteArray,
        vaultId: String,
        objectId: String,
        revisionId: String,
        operation: String,
        target: File,
        nonce: ByteArray = ByteArray(12).also(SecureRandom()::nextBytes),
        writePlaintext: (OutputStream) -> Unit
    ): EncryptedFile {
        require(vaultKey.size == 32)
        require(nonce.size == 12)
        val parent = target.parentFile
        parent?.mkdirs()
        /**
         * The random suffix keeps concurrent writers apart, and sitting beside the target keeps
         * the rename within one directory.
         */
        val temporary = File(parent, ".${target.name}.${SecureRandom().nextLong()}.tmp")
        val digest = MessageDigest.getInstance("SHA-256")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(objectKey(vaultKey, objectId), "AES"), GCMParameterSpec(128, nonce))
            updateAAD(aad(vaultId, objectId, revisionId, operation))
        }
        try {
            FileOutputStream(temporary).use { output ->
                fun writeWire(bytes: ByteArray) {
                    // Every frame byte passes through here, so the file and the digest see
                    // identical bytes.
                    if (bytes.isEmpty()) return
                    output.write(bytes)
                    digest.update(bytes)
                }
                writeWire(MAGIC)
                writeWire(byteArrayOf(2))
                writeWire(nonce)
                val plainOutput = object : OutputStream() {
                    override fun write(value: Int) {
                        write(byteArrayOf(value.toByte()), 0, 1)
                    }
                    override fun write(bytes: ByteArray, offset: Int, length: Int) {
                        if (length == 0) return
                        // update may return null or empty while GCM holds bytes back; whatever it
                        // emits is written at once.
                        cipher.update(bytes, offset, length)?.let { writeWire(it) }
                    }
                }
                // The callback must finish writing before it returns, since doFinal runs right
                // after.
                writePlaintext(plainOutput)
                // Emits any remaining ciphertext plus the 16-byte tag, both included in the
                // digest.
                writeWire(cipher.doFinal())
                output.flush()
                // Forces the bytes to storage before the rename exposes them under the target
                // name.
                output.fd.sync()
            }
            // An existing target is deleted first so the rename can take its name.
            if (target.exists() && !target.delete()) error("无法替换同步密文")
            if (!temporary.renameTo(target)) error("无法提交同步密文")
            return EncryptedFile(
                byteSize = target.length(),
                sha256 = digest.digest().joinToString("") { "%02x".format(it) }
            )
        } finally {
            // After a successful rename this path no longer exists; on failure it removes the
            // partial file.
            temporary.delete()
        }
    }

    /**
     * 以固定缓冲区流式解密密文文件，并在明文累计超过 [maxPlaintextBytes]
     * 时立即停止写入。
     */
    fun decryptToFile(
        vaultKey: ByteArray,
        vaultId: String,
        objectId: String,
        revisionId: String,
        operation: String,
        envelope: File,
        target: File,
        maxPlaintextBytes: Long
    ): Long {
        require(vaultKey.size == 32)
        require(envelope.length() >= MAGIC.size + 1 + 12 + 16) { "同步密文长度无效" }
        // GCM holds back the plaintext until doFinal, so its size, the envelope's less the header
        // and tag, is checked before decrypting.
        require(envelope.length() - (MAGIC.size + 1 + 12 + 16) <= maxPlaintextBytes) { "同步明文超过大小限制" }
        target.parentFile?.mkdirs()
        val temporary = File(target.parentFile, ".${target.name}.${SecureRandom().nextLong()}.tmp")
        try {
            var plaintextSize = 0L
            FileInputStream(envelope).use { input ->
                val header = ByteArray(MAGIC.size + 1 + 12)
                var offset = 0
                // A read may return fewer bytes than asked, so the 17-byte header is filled in a
                // loop, and end of file first fails.
                while (offset < header.size) {
                    val read = input.read(header, offset, header.size - offset)
                    require(read > 0) { "同步密文头不完整" }
                    offset += read
                }
                require(header.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)) { "同步密文头无效" }
                require(header[MAGIC.size] == 2.toByte()) { "不支持的同步加密协议" }
                // The stream now sits just past the header, so the rest is ciphertext followed by
                // the tag.
                val nonce = header.copyOfRange(MAGIC.size + 1, header.size)
                val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                    init(Cipher.DECRYPT_MODE, SecretKeySpec(objectKey(vaultKey, objectId), "AES"), GCMParameterSpec(128, nonce))
                    updateAAD(aad(vaultId, objectId, revisionId, operation))
                }
                FileOutputStream(temporary).use { output ->
                    fun write(bytes: ByteArray?) {
                        if (bytes == null || bytes.isEmpty()) return
                        // Aborts before writing the chunk that would pass the limit; finally then
                        // deletes the partial file.
                        plaintextSize += bytes.size
                        require(plaintextSize <= maxPlaintextBytes) { "同步明文超过大小限制" }
                        output.write(bytes)
                    }
                    val buffer = ByteArray(256 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        write(cipher.update(buffer, 0, read))
                    }
                    // Verifies the tag; on failure it throws, so no rename happens and the target
                    // is untouched.
                    write(cipher.doFinal())
                    output.flush()
                    output.fd.sync()
                }
                if (target.exists() && !target.delete()) error("无法替换同步明文")
                if (!temporary.renameTo(target)) error("无法提交同步明文")
            }
            // Number of plaintext bytes written, equal to the committed file's length.
            return plaintextSize
        } finally {
            temporary.delete()
        }
    }
}
