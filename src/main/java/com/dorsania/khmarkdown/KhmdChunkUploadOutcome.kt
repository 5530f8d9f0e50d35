/*
 * Carries one upload result: a kind string plus an optional message.
 */
package com.dorsania.khmarkdown

data class KhmdChunkUploadOutcome(val kind: String, val message: String = "")
