/*
 * Declares one journal's storage as whole-text write, read and delete, with a null read when there
 * is no journal.
 */
package com.draratix.android.sdk.utility

import android.content.Context

/**
 * Writes, reads and deletes one cache journal.
 */
internal interface CacheSerializer {
    fun write(context: Context, data: String): Boolean
    fun read(context: Context): String?
    fun delete(context: Context): Boolean
}
