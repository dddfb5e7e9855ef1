/*
 * Runs one offer end to end as a printed example. A 64 KiB video is served locally, the offer is
 * committed and its asset cached from JS, and then the messages the script received and the ad
 * cache state are printed.
 */
package com.draratix.android.sdk

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The example, not one of the tests: `mvn -B test -Dtest=PreloadExample`. It plays the controller's
 * part from JS, through HYPRCacheListener.
 */
@RunWith(RobolectricTestRunner::class)
class PreloadExample {
    @Test
    fun run() = LoopbackServer().use { server ->
        server.files["intro.mp4"] = ByteArray(64 * 1024) { it.toByte() }
        val video = server.url("/media/intro.mp4")
        val sdk = startSdk(server)
        val offer = JSONObject().put("identifier", "ad-1").put("tag_parse_failures", 0).put("tag_download_failures", 0)
            .put("mediaAssetURL", video)
        // The offer state goes in as a string, so JSONObject.quote escapes it for the JS source.
        sdk.jsEngine.evaluateJavascript("HYPRCacheListener.commitVastOffer(${JSONObject.quote(offer.toString())}, 'ad-1')")
        sdk.jsEngine.evaluateJavascript("HYPRCacheListener.cacheVastAssetForOffer('ad-1', '$video', false)")
        // Goes on only once an updateVastCacheState message reports the ad as cached.
        awaitMain { sdk.received("updateVastCacheState").any { it.getJSONObject("adState").getBoolean("cached") } }

        println("The controller script received:")
        println(sdk.jsEngine.evaluateJavascript("JSON.stringify(received, null, 2)"))
        println("Ad cache state: " + onMain { sdk.cacheController.getAdCacheState() })
    }
}
