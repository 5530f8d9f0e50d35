package com.dorsania.khmarkdown

import java.io.IOException

/**
 * Extends IOException, so I/O catch blocks also catch it; authRequired defaults to false.
 */
class KhmdAccountException(
    message: String,
    val retryable: Boolean,
    val authRequired: Boolean = false,
) : IOException(message)
