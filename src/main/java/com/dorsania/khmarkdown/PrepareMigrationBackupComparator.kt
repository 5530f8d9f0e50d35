/*
 * Orders files by descending lastModified, comparing b against a.
 */
package com.dorsania.khmarkdown

import java.io.File

// Newest files first.
private class PrepareMigrationBackupComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = b.lastModified().compareTo(a.lastModified())
}
