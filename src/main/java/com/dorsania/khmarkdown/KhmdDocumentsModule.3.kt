package com.dorsania.khmarkdown

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.util.AtomicFile
import androidx.exifinterface.media.ExifInterface
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.URI
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import kotlin.math.roundToInt

private const val MAX_IMAGE_BYTES = 25 * 1024 * 1024

private const val MAX_REMOTE_REDIRECTS = 5

class KhmdDocumentsModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * Returns false for any address that is not routable on the public internet. For IPv4 this
     * covers 0/8, 10/8, 127/8, 224 and above, 100.64/10, 169.254/16, 172.16/12, 192.168/16,
     * 192.0.x.x, 198.51.100/24 and 203.0.113/24. 198.18/15 is rejected only when the caller
     * disallows it.
     */
    private fun isPublicRemoteAddress(address: InetAddress, allowBenchmarkProxyAddress: Boolean): Boolean {
        if (address.isAnyLocalAddress || address.isLoopbackAddress || address.isLinkLocalAddress || address.isSiteLocalAddress || address.isMulticastAddress) return false
        val bytes = address.address.map { value -> value.toInt() and 0xff }
        if (bytes.size == 4) {
            val first = bytes[0]
            val second = bytes[1]
            return !(
                first == 0 ||
                    first == 10 ||
                    first == 127 ||
                    first >= 224 ||
                    (first == 100 && second in 64..127) ||
                    (first == 169 && second == 254) ||
                    (first == 172 && second in 16..31) ||
                    (first == 192 && second == 168) ||
                    (first == 192 && second == 0) ||
                    // 仅在不允许基准测试代理地址时拒绝 198.18.0.0/15
                    (!allowBenchmarkProxyAddress && first == 198 && second in 18..19) ||
                    (first == 198 && second == 51 && bytes[2] == 100) ||
                    (first == 203 && second == 0 && bytes[2] == 113)
                )
        }
        if (bytes.size == 16) {
            // fc00::/7, the IPv6 unique-local range.
            if ((bytes[0] and 0xfe) == 0xfc) return false
            // 2001:db8::/32, the IPv6 documentation range.
            if (bytes[0] == 0x20 && bytes[1] == 0x01 && bytes[2] == 0x0d && bytes[3] == 0xb8) return false
        }
        return true
    }

    private fun validatedRemoteImageUri(rawValue: String): URI {
        val value = rawValue.trim()
        // Length is checked after trimming, so a whitespace-only value fails here.
        require(value.length in 1..2048) { "图片网址过长" }
        val uri = URI(value)
        require("https".equals(uri.scheme, ignoreCase = true)) { "仅支持 HTTPS 图片网址" }
        require(uri.rawUserInfo == null) { "图片网址不能包含账号凭据" }
        val host = uri.host
        require(!host.isNullOrBlank()) { "图片网址缺少有效域名" }
        // A port of -1 means the URL has none, which implies 443.
        require(uri.port == -1 || uri.port == 443) { "图片网址只允许标准 HTTPS 端口" }
        // 主机为 IP 字面量时不放行基准测试网段
        val allowBenchmarkProxyAddress = host.contains(':') || host.matches(Regex("""^\d{1,3}(?:\.\d{1,3}){3}$"""))
        val addresses = InetAddress.getAllByName(uri.host)
        // Every resolved address must be public. A single private record rejects the whole host.
        require(addresses.isNotEmpty() && addresses.all { isPublicRemoteAddress(it, !allowBenchmarkProxyAddress) }) { "图片网址不能指向本机、内网或保留地址" }
        return uri
    }

    private fun downloadRemoteImageToTemporary(rawUrl: String): File {
        val temporaryDirectory = File(reactApplicationContext.cacheDir, "khmd-remote-images").apply { mkdirs() }
        // Deletes leftovers older than one hour (60 * 60 * 1000 ms) before adding a new file.
        temporaryDirectory.listFiles().orEmpty()
            .filter { it.lastModified() < System.currentTimeMillis() - 60 * 60 * 1000 }
            .forEach { it.delete() }
        val destination = File(temporaryDirectory, "remote-${UUID.randomUUID()}.tmp")
        var currentUri = validatedRemoteImageUri(rawUrl)
        var connection: HttpsURLConnection? = null
        return try {
            var input: InputStream? = null
            for (redirectCount in 0..MAX_REMOTE_REDIRECTS) {
                // Validates again on every hop, so the host is re-resolved each time it is
                // connected to.
                currentUri = validatedRemoteImageUri(currentUri.toString())
                val openedConnection = currentUri.toURL().openConnection() as? HttpsURLConnection
                    ?: throw IllegalArgumentException("仅支持 HTTPS 图片网址")
                connection = openedConnection
                openedConnection.connectTimeout = 10_000
                openedConnection.readTimeout = 20_000
                // Redirects are followed by hand so that each Location target passes validation.
                openedConnection.instanceFollowRedirects = false
                openedConnection.useCaches = false
                openedConnection.setRequestProperty("Accept", "image/png,image/jpeg,image/gif,image/webp,image/bmp,image/heic,image/heif,image/avif")
                // Asking for no compression keeps the counted bytes equal to the stored image
                // size.
                openedConnection.setRequestProperty("Accept-Encoding", "identity")
                openedConnection.setRequestProperty("User-Agent", "khMarkdown-Mobile/0.1.61")
                val statusCode = openedConnection.responseCode
                if (statusCode in setOf(
                        HttpsURLConnection.HTTP_MOVED_PERM,
                        HttpsURLConnection.HTTP_MOVED_TEMP,
                        HttpsURLConnection.HTTP_SEE_OTHER,
                        307,
                        308,
                    )
                ) {
                    // With MAX_REMOTE_REDIRECTS = 5, at most five redirects are followed. A sixth
                    // redirect fails here.
                    require(redirectCount < MAX_REMOTE_REDIRECTS) { "图片网址重定向次数过多" }
                    val location = openedConnection.getHeaderField("Location")
                    require(!location.isNullOrBlank()) { "图片网址重定向缺少目标" }
                    currentUri = validatedRemoteImageUri(currentUri.resolve(location).toString())
                    openedConnection.disconnect()
                    continue
                }
                require(statusCode == HttpsURLConnection.HTTP_OK) { "下载图片失败（HTTP $statusCode）" }
                // A missing Content-Length reads as -1 and passes. The real limit is enforced
                // while copying.
                require(openedConnection.contentLengthLong <= MAX_IMAGE_BYTES) { "单张图片不能超过 25 MB" }
                val contentType = openedConnection.contentType?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT)
                // A missing type or octet-stream is accepted. Decoding later decides whether the
                // body is an image.
                require(contentType.isNullOrBlank() || contentType.startsWith("image/") || contentType == "application/octet-stream") { "远程地址返回的不是图片" }
                input = openedConnection.inputStream.buffered()
                break
            }
            val source = requireNotNull(input) { "图片网址重定向次数过多" }
            source.use { stream ->
                BufferedOutputStream(FileOutputStream(destination)).use { output ->
                    val buffer = ByteArray(32 * 1024)
                    var totalBytes = 0
                    while (true) {
                        val read = stream.read(buffer)
                        if (read < 0) break
                        totalBytes += read
                        // Checked before writing, so the file never grows past the limit.
                        require(totalBytes <= MAX_IMAGE_BYTES) { "单张图片不能超过 25 MB" }
                        output.write(buffer, 0, read)
                    }
                    output.flush()
                    require(totalBytes > 0) { "远程图片内容为空" }
                }
            }
            destination
        } catch (error: Throwable) {
            // Removes a partial or rejected file on any failure, then rethrows.
            destination.delete()
            throw error
        } finally {
            connection?.disconnect()
        }
    }

    private fun inspectImage(file: File): Triple<String, Int, Int> {
        // Reads only the header. No pixel memory is allocated, and outMimeType stays null when no
        // decoder recognises the data.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        val mimeType = bounds.outMimeType?.lowercase(Locale.ROOT)
            ?: throw IllegalArgumentException("图片格式无法解码")
        imageExtension(mimeType)
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "图片尺寸无效" }
        // Widened to Long so that large dimensions cannot overflow Int. For example, 10000 x 10000
        // = 100,000,000 is rejected.
        require(bounds.outWidth.toLong() * bounds.outHeight <= 80_000_000) { "图片像素过大，最多支持 8000 万像素" }
        return Triple(mimeType, bounds.outWidth, bounds.outHeight)
    }

    /**
     * EXIF is read only for JPEG and HEIC/HEIF. An unreadable tag counts as normal orientation.
     */
    private fun imageOrientation(file: File, mimeType: String): Int =
        if (mimeType !in setOf("image/jpeg", "image/heic", "image/heif")) {
            ExifInterface.ORIENTATION_NORMAL
        } else {
            runCatching {
                ExifInterface(file.absolutePath).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL,
                )
            }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        }

    private fun orientationMatrix(orientation: Int): Matrix = Matrix().apply {
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> setScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> setRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> setScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                setRotate(90f)
                postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_90 -> setRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                setRotate(-90f)
                postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> setRotate(270f)
            else -> Unit
        }
    }

    private fun optimizeStaticImage(
        source: File,
        target: File,
        sourceMimeType: String,
        outputMimeType: String,
        width: Int,
        height: Int,
        originalSize: Int,
    ): ProcessedImage {
        var sampleSize = 1
        // For 10000 x 6000, the loop goes 1 -> 2 -> 4, since 10000/2 = 5000 > 4096 but 10000/4 =
        // 2500.
        while (width / sampleSize > 4096 || height / sampleSize > 4096) sampleSize *= 2
        val decodeOptions = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
        }
        var bitmap = BitmapFactory.decodeFile(source.absolutePath, decodeOptions)
            ?: throw IllegalArgumentException("图片解码失败")
        val orientation = imageOrientation(source, sourceMimeType)
        val orientationMatrix = orientationMatrix(orientation)
        if (!orientationMatrix.isIdentity) {
            val oriented = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, orientationMatrix, true)
            // createBitmap may return the same instance, and recycling it then would break the
            // result.
            if (oriented != bitmap) bitmap.recycle()
            bitmap = oriented
        }
        val longestEdge = maxOf(bitmap.width, bitmap.height)
        val resized = if (longestEdge > 2048) {
            // For 2500 x 1500, scale = 0.8192, which gives 2048 x 1229.
            val scale = 2048.0 / longestEdge.toDouble()
            val scaled = Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * scale).roundToInt().coerceAtLeast(1),
                (bitmap.height * scale).roundToInt().coerceAtLeast(1),
                true,
            )
            if (scaled != bitmap) bitmap.recycle()
            scaled
        } else {
            bitmap
        }
        // Any output type other than JPEG is written as PNG.
        val format = if (outputMimeType == "image/jpeg") Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG
        val atomicOutput = AtomicFile(target)
        val output = atomicOutput.startWrite()
        return try {
            // PNG is lossless and ignores this quality value.
            val quality = if (outputMimeType == "image/jpeg") 88 else 100
            check(resized.compress(format, quality, output)) { "图片压缩失败" }
            output.flush()
            // Bytes are forced to disk before finishWrite replaces the target. On failure,
            // failWrite discards the partial write.
            output.fd.sync()
            atomicOutput.finishWrite(output)
            ProcessedImage(
                outputMimeType,
                target.length().toInt(),
                originalSize,
                resized.width,
                resized.height,
                true,
                true,
            )
        } catch (error: Throwable) {
            atomicOutput.failWrite(output)
            throw error
        } finally {
            resized.recycle()
        }
    }

    private fun readUriWithLimit(uri: Uri): String {
        val input = reactApplicationContext.contentResolver.openInputStream(uri)
            ?: throw IllegalArgumentException("无法读取所选文件")
        val output = ByteArrayOutputStream()
        input.use { source ->
            var total = 0
            val buffer = ByteArray(16 * 1024)
            while (true) {
                val read = source.read(buffer)
                if (read < 0) break
                total += read
                // Checked before buffering, so at most 5 MB is held in memory.
                require(total <= 5 * 1024 * 1024) { "单篇文档不能超过 5 MB" }
                output.write(buffer, 0, read)
            }
        }
        // Malformed UTF-8 becomes replacement characters. A leading byte-order mark is dropped.
        return String(output.toByteArray(), StandardCharsets.UTF_8).removePrefix("\uFEFF")
    }
}
