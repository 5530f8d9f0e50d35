package com.dorsania.khmarkdown

import android.net.Uri
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import java.io.File

// Private data holders for pending promises and for the details of processed images.
class KhmdDocumentsModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  private data class PendingWorkspaceOperation(val promise: Promise)

  private data class PendingDocumentImport(val promise: Promise, val folderPath: String)

  private data class PendingImage(val promise: Promise, val mode: String)

  /**
   * Each capture keeps its own temporary file next to its promise.
   */
  private data class PendingCapture(val promise: Promise, val temporary: File)

  private data class PendingExport(val file: File, val promise: Promise)

  /**
   * Keeps size beside originalSize so the two can be compared; optimized and privacyCleaned are
   * reported as separate flags.
   */
  private data class ProcessedImage(
      val mimeType: String,
      val size: Int,
      val originalSize: Int,
      val width: Int,
      val height: Int,
      val optimized: Boolean,
      val privacyCleaned: Boolean,
  )

  /**
   * Holds the path written into markdown apart from the Uri used for preview.
   */
  private data class StoredImage(
      val markdownPath: String,
      val previewUri: Uri,
      val processed: ProcessedImage,
  )

}
