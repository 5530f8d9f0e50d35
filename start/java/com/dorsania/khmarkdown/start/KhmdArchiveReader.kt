package com.dorsania.khmarkdown.start

import android.content.pm.PackageInfo
import android.content.pm.SigningInfo
import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.res.android.ApkAssetsCache
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * The phone's package manager reading an archive (getPackageArchiveInfo), as the start plays it with
 * Android's own parser and signature reader:
 * - Robolectric keeps each archive it has read by path for the life of the JVM; a phone reads the
 *   file that is at that path now, so the package manager forgets the path before it reads.
 * - The signature reader maps the file into a DirectByteBuffer, which the JVM does not let
 *   Robolectric's Android make; each range it digests is read into a heap buffer instead.
 * - SigningInfo is Android's own, which reports the signers that the archive's signing block names.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class KhmdArchiveReader : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
        ReflectionHelpers.getStaticField<HashMap<ApkAssetsCache.Key, Long>>(ApkAssetsCache::class.java, "cachedApkAssetsPtrs")
            .keys.removeIf { it.path() == archiveFilePath }
        return super.getPackageArchiveInfo(archiveFilePath, flags)
    }
}

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class KhmdArchiveDataSource {
    @RealObject private lateinit var source: Any

    @Implementation
    fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") digester: Any, offset: Long, size: Int) {
        val buffer = ByteBuffer.allocate(size)
        FileInputStream(ReflectionHelpers.getField<FileDescriptor>(source, "mFd")).channel
            .read(buffer, ReflectionHelpers.getField<Long>(source, "mFilePosition") + offset)
        ReflectionHelpers.callInstanceMethod<Unit>(digester, "consume", ClassParameter.from(ByteBuffer::class.java, buffer.flip()))
    }
}

@Implements(SigningInfo::class)
class KhmdSigningInfo
