/*
 * Folder path with timestamps; name is the text after the last '/', so "a/b" gives "b" and "a"
 * stays "a".
 */
package com.dorsania.khmarkdown

data class WorkspaceFolder(
    val path: String,
    val createdAt: Long,
    val updatedAt: Long,
) {
    val name: String get() = path.substringAfterLast('/')
}
