/*
 * Validates and builds workspace-relative paths for folders and .khmd documents, and rewrites or
 * canonicalizes managed image references. Folder paths become NFC, slash-joined segments with no
 * empty, dot or unsafe segment, capped at 32 segments and 512 UTF-8 bytes. Single names from user
 * input are sanitized instead of rejected. Invalid folders fail through require with
 * IllegalArgumentException.
 */
package com.dorsania.khmarkdown

import java.text.Normalizer

internal object KhmdWorkspacePolicy {
  /**
   * Matches control characters, DEL and / \ : * ? " < > |. Folder paths containing these are
   * rejected; single names get them replaced by underscores.
   */
  private val unsafeSegment = Regex("[\\u0000-\\u001F\\u007F/\\\\:*?\"<>|]")
  private val managedImage = Regex("""(?:(?:\.\./)*)images/(img-[0-9]+-[0-9a-f]{8}\.(?:png|jpg|gif|webp))""", RegexOption.IGNORE_CASE)

  fun normalizeFolderPath(raw: String): String {
    // Backslashes become slashes before trimming, so an input such as \a\b\ yields a/b, and a
    // blank result means the root.
    val value = raw.replace('\\', '/').trim('/').trim()
    if (value.isBlank()) return ""
    val segments = value.split('/').map { Normalizer.normalize(it, Normalizer.Form.NFC) }
    require(segments.all { it.isNotBlank() && it != "." && it != ".." }) { "文件夹路径无效" }
    segments.forEach { require(!unsafeSegment.containsMatchIn(it)) { "文件夹名称包含不支持的字符" } }
    require(segments.size <= 32 && value.toByteArray(Charsets.UTF_8).size <= 512) { "文件夹路径过长" }
    return segments.joinToString("/")
  }

  fun safeSegment(raw: String): String {
    // Trailing dots and spaces are trimmed after replacement, then the name is cut to 80
    // characters, so a name of only dots fails below.
    val value = Normalizer.normalize(raw, Normalizer.Form.NFC).replace(unsafeSegment, "_").trim().trimEnd('.', ' ').take(80)
    require(value.isNotBlank() && value != "." && value != "..") { "文件夹名称不能为空" }
    return value
  }

  fun joinFolder(parent: String, name: String): String {
    val normalized = normalizeFolderPath(parent)
    val child = safeSegment(name)
    return if (normalized.isBlank()) child else "$normalized/$child"
  }

  fun documentFolder(logicalPath: String?): String =
    normalizeFolderPath(logicalPath.orEmpty().replace('\\', '/').trimStart('/').substringBeforeLast('/', ""))

  fun safeDocumentName(title: String): String {
    // Cutting to 72 keeps the name plus .khmd within 80 characters.
    val base = safeSegment(title).take(72)
    return if (base.endsWith(".khmd", ignoreCase = true)) base else "$base.khmd"
  }

  fun logicalPath(folder: String, title: String): String {
    val normalized = normalizeFolderPath(folder)
    val file = safeDocumentName(title)
    return if (normalized.isBlank()) file else "$normalized/$file"
  }

  fun isInside(logicalPath: String?, folder: String, recursive: Boolean): Boolean {
    val source = documentFolder(logicalPath)
    val target = normalizeFolderPath(folder)
    // A blank target in recursive mode matches every document; the slash in the prefix keeps
    // folder ab from counting as inside a.
    return if (recursive) target.isBlank() || source == target || source.startsWith("$target/") else source == target
  }

  fun rewriteManagedImageReferences(markdown: String, targetFolder: String): String {
    // Example: target a/b gives depth 2, so images/x or ../images/x both become ../../images/x,
    // while the root gives no prefix.
    val depth = normalizeFolderPath(targetFolder).split('/').count { it.isNotBlank() }
    val relativePrefix = "../".repeat(depth)
    return managedImage.replace(markdown) { match ->
      "${relativePrefix}images/${match.groupValues[1]}"
    }
  }

  fun canonicalManagedImageReference(value: String): String? =
    managedImage.find(value)?.groupValues?.get(1)?.let { "images/$it" }?.lowercase()

  fun searchSnippet(content: String, query: String, radius: Int = 54): String {
    val index = content.indexOf(query, ignoreCase = true)
    if (index < 0) return ""
    val start = (index - radius).coerceAtLeast(0)
    val end = (index + query.length + radius).coerceAtMost(content.length)
    return content.substring(start, end).replace(Regex("\\s+"), " ").trim()
  }

  fun relativePath(fromFolder: String, targetPath: String): String {
    val fromSegments = normalizeFolderPath(fromFolder).split('/').filter(String::isNotBlank)
    val targetSegments = targetPath.replace('\\', '/').trimStart('/').split('/').filter(String::isNotBlank)
    require(targetSegments.all { it != "." && it != ".." }) { "目标路径无效" }
    var common = 0
    while (common < fromSegments.size && common < targetSegments.size && fromSegments[common].equals(targetSegments[common], ignoreCase = true)) {
      common += 1
    }
    // Example: from a/b to a/c/x.png shares one segment and gives ../c/x.png; segments compare
    // ignoring case.
    return "../".repeat(fromSegments.size - common) + targetSegments.drop(common).joinToString("/")
  }
}
