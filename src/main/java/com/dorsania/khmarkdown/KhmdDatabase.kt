package com.dorsania.khmarkdown

/**
 * "doc-ab12.md" gives "ab12". A name without the prefix or suffix passes through unchanged.
 */
private fun objectIdFromFileName(fileName: String): String =
    fileName.removePrefix("doc-").removeSuffix(".md")
