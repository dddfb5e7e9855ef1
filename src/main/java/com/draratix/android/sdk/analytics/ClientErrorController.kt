/*
 * Logs each SDK error, then posts it as a small JSON object to the error endpoint on a new thread
 * for each report, so the caller never waits on the network.
 */
package com.draratix.android.sdk.analytics

import com.draratix.android.sdk.network.NetworkController
import com.draratix.android.sdk.utility.DraraTixErrorType
import com.draratix.android.sdk.utility.DraraTixLog
import java.io.IOException
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Reports the SDK's errors to the ad server's error endpoint at [errorUrl].
 */
class ClientErrorController(private val networkController: NetworkController, private val errorUrl: String) {
    /**
     * Logs the error and posts it, off the calling thread.
     */
    fun sendClientError(type: DraraTixErrorType, message: String, severity: Int) {
        DraraTixLog.e("Client error $type: $message")
        // The keys are type, message and severity, with the enum constant's name as the type.
        val report = JSONObject().put("type", type.name).put("message", message).put("severity", severity).toString()
        thread {
            try {
                networkController.postJson(errorUrl, report)
            } catch (e: IOException) {
                // A failed post is logged and dropped; the report is not retried.
                DraraTixLog.e("Unable to send the client error", e)
            }
        }
    }
}
