package com.dorsania.khmarkdown

import android.util.AtomicFile
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import org.json.JSONObject

/**
 * The plaintext of a synced image: the magic line, a 2-byte header length, a UTF-8 JSON header
 * (schema, kind, path, mimeType, byteSize, contentHash), then the image bytes. It is sealed as a
 * "put" frame by KhmdSyncCrypto. The header stays within the 1 KiB that the worker's plaintext
 * limit allows above the 25 MiB image limit.
 */
internal object KhmdSyncAssetEnvelope {
    private val MAGIC = "KHMD-ASSET\n".toByteArray(Charsets.US_ASCII)
    private const val MAX_HEADER = 1024 - 13
    private const val MAX_IMAGE_BYTES = 26_214_400L
    private val MIME_TYPE = Regex("^image/[a-z0-9.+-]{1,64}$")
    private val SHA256 = Regex("^[0-9a-f]{64}$")

    fun encrypt(
        assetFile: File,
        path: String,
        mimeType: String,
        contentHash: String,
        vaultKey: ByteArray,
        vaultId: String,
        objectId: String,
        revisionId: String,
        outputFile: File,
    ): KhmdSyncCrypto.EncryptedFile {
        val byteSize = assetFile.length()
        require(KhmdSyncPathPolicy.isSafeAssetPath(path) && byteSize in 1..MAX_IMAGE_BYTES) { "图片同步内容无效" }
        val header = JSONObject()
            .put("schema", 2)
            .put("kind", "asset")
            .put("path", path)
            .put("mimeType", mimeType)
            .put("byteSize", byteSize)
            .put("contentHash", contentHash)
            .toString()
            .toByteArray(Charsets.UTF_8)
        require(header.size <= MAX_HEADER) { "图片同步头过大" }
        return KhmdSyncCrypto.encryptToFile(vaultKey, vaultId, objectId, revisionId, "put", outputFile) { output ->
            val data = DataOutputStream(output)
            data.write(MAGIC)
            data.writeShort(header.size)
            data.write(header)
            assetFile.inputStream().use { it.copyTo(data, 256 * 1024) }
            data.flush()
        }
    }

    fun isAssetPlaintext(file: File): Boolean {
        if (file.length() < MAGIC.size) return false
        val start = ByteArray(MAGIC.size)
        file.inputStream().use { DataInputStream(it).readFully(start) }
        return start.contentEquals(MAGIC)
    }

    /** Checks the header against the image bytes that follow it, hash included. */
    fun inspectPlaintext(file: File): KhmdSyncAssetPayload =
        DataInputStream(file.inputStream().buffered()).use { input ->
            val magic = ByteArray(MAGIC.size)
            input.readFully(magic)
            require(magic.contentEquals(MAGIC)) { "云端图片格式无效" }
            val headerSize = input.readUnsignedShort()
            require(headerSize in 1..MAX_HEADER) { "云端图片格式无效" }
            val header = JSONObject(ByteArray(headerSize).also(input::readFully).toString(Charsets.UTF_8))
            val offset = MAGIC.size + 2L + headerSize
            val payload = KhmdSyncAssetPayload(
                path = header.getString("path"),
                mimeType = header.getString("mimeType"),
                byteSize = header.getLong("byteSize"),
                contentHash = header.getString("contentHash"),
                plaintextFile = file,
                offset = offset,
            )
            require(header.getInt("schema") == 2 && header.getString("kind") == "asset") { "云端图片格式无效" }
            require(KhmdSyncPathPolicy.isSafeAssetPath(payload.path)) { "云端图片路径无效" }
            require(MIME_TYPE.matches(payload.mimeType) && SHA256.matches(payload.contentHash)) { "云端图片格式无效" }
            require(payload.byteSize in 1..MAX_IMAGE_BYTES && file.length() - offset == payload.byteSize) { "云端图片大小不一致" }
            require(sha256(input) == payload.contentHash) { "云端图片哈希校验失败" }
            payload
        }

    private fun sha256(input: InputStream): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(256 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}

/**
 * A checked image held in a decrypted plaintext file, whose image bytes start at [offset]. The
 * caller deletes [plaintextFile] when done.
 */
internal data class KhmdSyncAssetPayload(
    val path: String,
    val mimeType: String,
    val byteSize: Long,
    val contentHash: String,
    val plaintextFile: File,
    private val offset: Long,
) {
    /** Writes the image bytes to [target] through an AtomicFile, so a failure leaves it as it was. */
    fun restoreTo(target: File) {
        target.parentFile?.mkdirs()
        val atomicFile = AtomicFile(target)
        val output = atomicFile.startWrite()
        try {
            plaintextFile.inputStream().use { input ->
                var skipped = 0L
                while (skipped < offset) {
                    val step = input.skip(offset - skipped)
                    check(step > 0) { "云端图片内容不完整" }
                    skipped += step
                }
                check(input.copyTo(output, 256 * 1024) == byteSize) { "云端图片内容不完整" }
            }
            output.flush()
            output.fd.sync()
            atomicFile.finishWrite(output)
        } catch (error: Throwable) {
            atomicFile.failWrite(output)
            throw error
        }
    }
}
