package com.dorsania.khmarkdown

import java.io.IOException

/**
 * Extends IOException, so I/O catch blocks also catch it; sessionInvalid defaults to false.
 */
class KhmdAccountException(
    message: String,
    val retryable: Boolean,
    val sessionInvalid: Boolean = false,
) : IOException(message)
