package com.dorsania.khmarkdown

import android.content.ClipData

fun khmdPlatformClipData(label: String, plainText: String, html: String?): ClipData {
    // Blank labels use the default; other labels are trimmed and cut to 80 characters.
    val safeLabel = label.trim().take(80).ifBlank { "khMarkdown 平台内容" }
    return if (html.isNullOrBlank()) ClipData.newPlainText(safeLabel, plainText) else ClipData.newHtmlText(safeLabel, plainText, html)
}
