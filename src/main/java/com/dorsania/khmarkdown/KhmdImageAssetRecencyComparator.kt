package com.dorsania.khmarkdown

import java.io.File

// Orders files by modification time, newest first.
private class KhmdImageAssetRecencyComparator : Comparator<File> {
    /**
     * lastModified() returns 0 for missing files, so those sort last.
     */
    override fun compare(fileA: File, fileB: File): Int =
        fileB.lastModified().compareTo(fileA.lastModified())
}
