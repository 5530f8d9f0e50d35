/*
 * Serves files of this machine as content Uris under one authority, so code that reads a picked or
 * shared file by Uri sees a display name, size, type and an open descriptor. install registers the
 * provider with Robolectric and has to run before any Uri made by uriOf is resolved. uriOf puts
 * the absolute path in the Uri's path and fileOf turns it back into a File. Nothing can be written
 * through it: insert gives null and delete and update report 0 rows.
 */
package com.dorsania.khmarkdown.start

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.net.URLConnection
import org.robolectric.Robolectric

/**
 * The system's document provider as the start plays it: a file of this machine that the user picks
 * (or shares, or saves to) reaches the app as a content Uri with a display name, size and type.
 */
class KhmdPickedFiles : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val file = fileOf(uri)
        // With no projection, the cursor has only the display name and size columns.
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(columns).apply {
            // A single row: the SIZE column holds the byte length and every other requested column
            // holds the file name, so /tmp/a.md of 12 bytes gives a.md and 12.
            addRow(columns.map { if (it == OpenableColumns.SIZE) file.length() else file.name })
        }
    }

    /**
     * The extension is lowercased first, so Notes.MD gives text/markdown. Other extensions fall
     * back to the JDK's guess from the name, and then to application/octet-stream when there is no
     * guess.
     */
    override fun getType(uri: Uri): String = when (fileOf(uri).extension.lowercase()) {
        "md", "markdown" -> "text/markdown"
        "zip" -> "application/zip"
        "webp" -> "image/webp"
        else -> URLConnection.guessContentTypeFromName(fileOf(uri).name) ?: "application/octet-stream"
    }

    /**
     * The mode string, such as r or rw, is parsed by the platform, and the descriptor opens the
     * file at the Uri's path itself.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode))

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    companion object {
        private const val AUTHORITY = "khmd.start.files"

        fun install() {
            Robolectric.setupContentProvider(KhmdPickedFiles::class.java, AUTHORITY)
        }

        fun uriOf(file: File): Uri =
            Uri.Builder().scheme("content").authority(AUTHORITY).path(file.absolutePath).build()

        /**
         * A Uri without a path fails with an IllegalStateException saying no path.
         */
        private fun fileOf(uri: Uri) = File(uri.path ?: error("no path"))
    }
}
