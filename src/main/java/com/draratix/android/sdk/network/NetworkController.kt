/*
 * Makes the SDK's two kinds of HTTP call: a GET that checks the status before handing back the
 * body stream, and a JSON POST that waits for the status and then disconnects.
 */
package com.draratix.android.sdk.network

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * The SDK's HTTP calls, through [HttpURLConnection].
 */
class NetworkController {
    /**
     * @return the body of a GET of [url]
     * @throws IOException when the request fails or the answer is not 2xx
     */
    fun openStream(url: String): InputStream {
        val connection = URL(url).openConnection() as HttpURLConnection
        // Any status outside 200 to 299, such as 404, ends here with the connection closed.
        if (connection.responseCode !in 200..299) {
            connection.disconnect()
            throw IOException("HTTP ${connection.responseCode} for $url")
        }
        // The caller closes this stream, as ImageCacheManager does with use.
        return connection.inputStream
    }

    /**
     * Posts [json] to [url].
     *
     * @return the answer's status code
     */
    fun postJson(url: String, json: String): Int {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(json.toByteArray()) }
        return connection.responseCode.also { connection.disconnect() }
    }
}
