package com.draratix.android.sdk.utility

import java.security.MessageDigest

/**
 * Keys that the disk cache stores urls by.
 */
object UrlKeys {
    /**
     * @return the url's MD5 digest in hex: the same key for the same url, and safe as a file name
     */
    fun keyFor(url: String): String =
        MessageDigest.getInstance("MD5").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
}
