/*
 * Reads optional JSON strings so that an absent key and a JSON null both come back as null.
 */
package com.draratix.android.sdk.utility

import org.json.JSONObject

object JsonUtils {
    /**
     * @return the string under [key], or null when the key is absent or JSON null
     */
    fun optStringOrNull(key: String, json: JSONObject): String? = if (json.isNull(key)) null else json.optString(key)
}
