package com.dorsania.khmarkdown

/**
 * Path rules for synced objects. Paths are relative, '/'-separated, with no empty, "." or ".."
 * segment and none of the characters that KhmdWorkspacePolicy refuses in names.
 */
internal object KhmdSyncPathPolicy {
    /** Images the app writes itself; the same pattern as KhmdDocumentsModule's SAFE_IMAGE_PATH. */
    private val MANAGED_ASSET = Regex("^images/img-[0-9]+-[0-9a-f]{8}\\.(png|jpg|gif|webp)$")
    /** The extensions the worker's assetMimeType knows. */
    private val ASSET_EXTENSION = Regex("\\.(png|jpg|jpeg|gif|webp)$", RegexOption.IGNORE_CASE)
    private val DOCUMENT_EXTENSION = Regex("\\.(khmd|md)$", RegexOption.IGNORE_CASE)
    private val UNSAFE = Regex("[\\u0000-\\u001F\\u007F\\\\:*?\"<>|]")
    private val OBJECT_ID = Regex("^[0-9a-fA-F-]{36}$")

    /**
     * Logical paths end in ".khmd"; a document without one is sent under its "doc-<id>.md" file
     * name, so ".md" is accepted too.
     */
    fun isSafeDocumentPath(path: String): Boolean =
        isSafeRelativePath(path, 1024) && DOCUMENT_EXTENSION.containsMatchIn(path)

    /** At most 512 bytes, so the asset header stays within its 1 KiB allowance. */
    fun isSafeAssetPath(path: String): Boolean =
        isSafeRelativePath(path, 512) && ASSET_EXTENSION.containsMatchIn(path)

    fun isManagedAssetPath(path: String): Boolean = MANAGED_ASSET.matches(path)

    /** A synced image outside images/ is kept in migrated-assets as "<objectId>.<extension>". */
    fun migratedAssetFileName(objectId: String, path: String): String {
        require(OBJECT_ID.matches(objectId) && isSafeAssetPath(path)) { "非法图片同步路径" }
        return "${objectId.lowercase()}.${path.substringAfterLast('.').lowercase()}"
    }

    private fun isSafeRelativePath(path: String, maxBytes: Int): Boolean {
        if (path.isEmpty() || path.toByteArray(Charsets.UTF_8).size > maxBytes || UNSAFE.containsMatchIn(path)) return false
        val segments = path.split('/')
        return segments.size <= 33 && segments.all { it.isNotBlank() && it != "." && it != ".." }
    }
}
