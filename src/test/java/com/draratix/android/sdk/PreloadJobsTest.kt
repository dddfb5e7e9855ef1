/*
 * Drives the preload jobs end to end through JS calls on HYPRCacheListener, against a local server
 * and a fresh SDK for each test. It checks their effects in the cache controller, in the vast and
 * asset journals in the files dir, in the disk cache, and in the messages the script received.
 * Because the jobs finish asynchronously, each step waits on a condition before asserting, and
 * suspending cache calls run through onMain.
 */
package com.draratix.android.sdk

import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.draratix.android.sdk.preload.CacheController
import com.draratix.android.sdk.preload.processVideoDownloadResult
import com.draratix.android.sdk.utility.UrlKeys
import com.draratix.android.sdk.utility.VideoCacheResult
import com.draratix.android.sdk.webview.WebViewHolder
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The preload jobs, called as the controller script calls them, through HYPRCacheListener.
 */
@RunWith(RobolectricTestRunner::class)
class PreloadJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = LoopbackServer()
    private val video = server.url("/media/a.mp4")
    private lateinit var sdk: DraraTixPreload

    @Before
    fun start() {
        // 3000 bytes, each index truncated to a byte, so the cached copy can be compared with the
        // served bytes byte for byte.
        server.files["a.mp4"] = ByteArray(3000) { it.toByte() }
        sdk = startSdk(server)
    }

    @After
    fun stop() {
        // Closing the cache controller first lets a test reopen the same files with a new SDK.
        sdk.cacheController.close()
        server.close()
    }

    /**
     * Evaluates a call on HYPRCacheListener and returns its JS result as a string, such as true
     * for resetVastCache.
     */
    private fun js(call: String) = sdk.jsEngine.evaluateJavascript("HYPRCacheListener.$call")

    private fun commit(adId: String, mediaUrl: String) {
        // The offer goes in as a JSON string with zero failure counts and the media url.
        val state = JSONObject().put("identifier", adId).put("tag_parse_failures", 0).put("tag_download_failures", 0)
            .put("mediaAssetURL", mediaUrl)
        js("commitVastOffer(${JSONObject.quote(state.toString())}, '$adId')")
        // A commit counts as done once an updateVastCacheState message names the ad.
        awaitMain { sdk.received("updateVastCacheState").any { it.getJSONObject("adState").getString("id") == adId } }
    }

    private fun cache(adId: String, url: String) {
        js("cacheVastAssetForOffer('$adId', '$url', false)")
        // Waits on the asset record's isCached flag rather than on a message.
        awaitMain { sdk.cacheController.getAsset(url).isCached }
    }

    /**
     * Journal files are named draratix_cache_journal_internal_ followed by vast or asset.
     */
    private fun journal(name: String) = File(app.filesDir, "draratix_cache_journal_internal_$name")

    /**
     * Asks loadAdInActivity, on the main thread and with a bare activity, for the url's cached
     * file, or null when there is none.
     */
    private fun cachedFile(url: String) =
        onMain { sdk.cacheController.loadAdInActivity(Robolectric.buildActivity(AppCompatActivity::class.java).get(), url) }

    private fun adCacheState() = onMain { sdk.cacheController.getAdCacheState() }

    @Test
    fun startReportsTheScreenSizeAndOpensTheDiskCache() {
        val metrics = app.resources.displayMetrics
        // single: start reports the size exactly once.
        val report = sdk.received("PreloadController").single()
        // The reported size is in dp, computed as DisplayUtils computes it: width and height
        // pixels divided by density, rounded.
        assertEquals((metrics.widthPixels / metrics.density).roundToInt(), report.getInt("width"))
        assertEquals((metrics.heightPixels / metrics.density).roundToInt(), report.getInt("height"))
        // The disk cache's journal is already on disk once start-up is done.
        assertTrue(File(app.filesDir, "draratix_cache/journal").exists())
    }

    @Test
    fun commitVastOfferStoresTheOfferAndTellsItsState() {
        commit("ad1", video)
        assertEquals(video, sdk.cacheController.getAd("ad1").mediaAssetUrl)
        // The vast journal is written on commit and keyed by ad id.
        assertTrue(JSONObject(journal("vast").readText()).has("ad1"))
        val state = sdk.received("updateVastCacheState").last().getJSONObject("adState")
        // A newly committed offer reports not cached, since its asset has not been downloaded.
        assertFalse(state.getBoolean("cached"))
    }

    @Test
    fun cachedVideoIsJournaledAnnouncedHandedOutAndCanBeMarkedIncomplete() {
        commit("ad1", video)
        cache("ad1", video)
        // Waits for the later state message that reports the ad cached after the download.
        awaitMain { sdk.received("updateVastCacheState").last().getJSONObject("adState").getBoolean("cached") }
        // The asset journal keys its records by the url's key from UrlKeys, not by the url itself.
        assertTrue(JSONObject(journal("asset").readText()).getJSONObject(UrlKeys.keyFor(video)).getBoolean("is_cached"))
        assertEquals(mapOf("ad1" to true), adCacheState())
        // The file handed out holds exactly the bytes the server sent.
        assertArrayEquals(server.files["a.mp4"], cachedFile(video)!!.readBytes())
        // A url that was never downloaded has no file.
        assertNull(cachedFile(server.url("/media/none.mp4")))

        onMain { sdk.cacheController.setAssetIncomplete(video) }
        // Marking the asset incomplete turns the ad's state to false without any new download.
        assertEquals(mapOf("ad1" to false), adCacheState())
    }

    @Test
    fun failedDownloadCountsAFailureAndIsRetriedUpToTheThird() {
        // late.mp4 is not served yet, so the first download fails.
        val url = server.url("/media/late.mp4")
        commit("ad1", url)
        js("cacheVastAssetForOffer('ad1', '$url', false)")
        // The first failed download counts one failure and leaves the asset uncached.
        awaitMain { sdk.cacheController.getAsset(url).failureCount == 1 }
        val asset = sdk.cacheController.getAsset(url)
        assertFalse(asset.isCached)

        val controller = sdk.cacheController as CacheController
        // With one failure already counted, feeding two more errors in directly gives true for the
        // second failure, meaning retry, and false for the third.
        val retries = List(2) { onMain { controller.processVideoDownloadResult(VideoCacheResult.Error(false), asset) } }
        assertEquals(listOf(true, false), retries)

        // Once the file is served, the download succeeds and the failure count is reset to 0.
        server.files["late.mp4"] = byteArrayOf(1, 2, 3)
        cache("ad1", url)
        assertEquals(0, asset.failureCount)
    }

    @Test
    fun cancelExistingDownloadsStopsTheAdsRunningDownload() {
        // 50 KiB on the slow path; the test waits for the server to see one request, so the
        // download is under way before it is cancelled.
        server.files["slow.mp4"] = ByteArray(50 * 1024)
        val slow = server.url("/slow/slow.mp4")
        commit("ad1", slow)
        js("cacheVastAssetForOffer('ad1', '$slow', false)")
        awaitMain { server.requests["/slow/slow.mp4"] == 1 }
        // With true, the ad's running download is cancelled before the new asset is fetched.
        js("cacheVastAssetForOffer('ad1', '$video', true)")
        awaitMain { sdk.cacheController.getAsset(video).isCached }
        // The cancelled asset is neither marked cached nor left with a file.
        assertFalse(sdk.cacheController.getAsset(slow).isCached)
        assertNull(cachedFile(slow))
    }

    @Test
    fun cancelDownloadsStopsEveryDownloadAndRemoveAssetFromDiskReportsAMissingOne() {
        server.files["slow.mp4"] = ByteArray(50 * 1024)
        val slow = server.url("/slow/slow.mp4")
        js("cacheVastAssetForOffer('ad1', '$slow', false)")
        awaitMain { server.requests["/slow/slow.mp4"] == 1 }
        // A null url cancels every download, not just one url's.
        sdk.cacheController.cancelDownloads(null)
        // A download started after cancelling everything still completes.
        cache("ad2", video)
        assertFalse(sdk.cacheController.getAsset(slow).isCached)

        onMain { sdk.cacheController.removeAssetFromDisk(video) }
        assertNull(cachedFile(video))
        // Removing a file that is present sends no error report within 300 ms.
        assertNull(server.errors.poll(300, TimeUnit.MILLISECONDS))
        // Removing it again, once it is gone, makes the server receive a report of type
        // HYPRErrorTypeCacheJournal.
        onMain { sdk.cacheController.removeAssetFromDisk(video) }
        val report = JSONObject(server.errors.poll(10, TimeUnit.SECONDS)!!)
        assertEquals("HYPRErrorTypeCacheJournal", report.getString("type"))
    }

    @Test
    fun retrieveVastOfferSavesAChangedTagUrlAndAnswersTheController() {
        commit("ad1", video)
        // The directive names the ad and gives it a new vast_tag_url.
        val directive = JSONObject().put("id", "ad1").put("vast_tag_url", "http://tags.test/1").toString()
        js("retrieveVastOffer(${JSONObject.quote(directive)})")
        awaitMain { sdk.received("cachedVastOfferWithDirective").isNotEmpty() }
        val answer = sdk.received("cachedVastOfferWithDirective").single()
        // The answer carries the cached ad with the new url and echoes the directive as
        // adToPreload.
        assertEquals("http://tags.test/1", answer.getJSONObject("cachedAd").getString("url"))
        assertEquals("ad1", answer.getJSONObject("adToPreload").getString("id"))
        // The changed url also reaches the vast journal, possibly after the answer, hence the
        // wait.
        awaitMain { JSONObject(journal("vast").readText()).getJSONObject("ad1").optString("url") == "http://tags.test/1" }
    }

    @Test
    fun removeVastOfferDeletesTheAssetOnlyWithItsLastAd() {
        commit("ad1", video)
        commit("ad2", video)
        cache("ad1", video)
        js("cacheVastAssetForOffer('ad2', '$video', false)")
        // Waits until ad2 is listed on the shared asset, so both ads point at one file.
        awaitMain { "ad2" in sdk.cacheController.getAsset(video).adIds }

        js("removeVastOffer('ad1')")
        awaitMain { !JSONObject(journal("vast").readText()).has("ad1") }
        // ad2 still uses the asset, so removing ad1 keeps the file.
        assertTrue(cachedFile(video)!!.exists())

        js("removeVastOffer('ad2')")
        awaitMain { !JSONObject(journal("vast").readText()).has("ad2") }
        // With the last ad gone, the file and its asset journal record go as well.
        assertNull(cachedFile(video))
        assertFalse(JSONObject(journal("asset").readText()).has(UrlKeys.keyFor(video)))
    }

    @Test
    fun resetVastCacheEmptiesMapsJournalsAndDisk() {
        commit("ad1", video)
        cache("ad1", video)
        // resetVastCache answers true through JS.
        assertEquals("true", js("resetVastCache()"))
        assertTrue(adCacheState().isEmpty())
        assertNull(cachedFile(video))
        // Both journal files are deleted, not just emptied.
        assertFalse(journal("vast").exists() || journal("asset").exists())
    }

    @Test
    fun restartLoadsBothJournalsAndMarksAMissingFileIncomplete() {
        val other = server.url("/media/b.mp4")
        server.files["b.mp4"] = byteArrayOf(1, 2, 3)
        commit("ad1", video)
        cache("ad1", video)
        commit("ad2", other)
        cache("ad2", other)
        // The second asset's file is saved so it can be deleted while the cache is closed.
        val gone = cachedFile(other)!!
        sdk.cacheController.close()
        assertTrue(gone.delete())

        // A new SDK loads both journals and marks ad2 incomplete because its file is gone.
        sdk = startSdk(server)
        // ad1 stays cached across the restart; only the ad whose file vanished turns false.
        assertEquals(mapOf("ad1" to true, "ad2" to false), adCacheState())
    }

    @Test
    fun preloadedImageIsDownloadedOnce() {
        server.files["i.png"] = byteArrayOf(1, 2, 3)
        val image = server.url("/media/i.png")
        // Images are stored under the url's key in draratix_images in the cache dir.
        val file = File(app.cacheDir, "draratix_images/" + UrlKeys.keyFor(image))
        js("preloadUIImage('$image', 10, 10, 1.0, true, 10, 10)")
        awaitMain { file.exists() }
        js("preloadPortraitImage('$image', 10, 10, true)")
        // Runs the main looper's queued work, then sleeps, to give a second download time to
        // happen if one were started.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(300)
        // One request only: the portrait preload found the image already cached.
        assertEquals(1, server.requests["/media/i.png"])
        assertArrayEquals(byteArrayOf(1, 2, 3), file.readBytes())
    }

    @Test
    fun preloadedWebViewIsHandedOutOnceAndItsRemovalReported() {
        js("storeInstance('vm1')")
        var holder: WebViewHolder? = null
        // Retries getPreloadedWebView until the holder from storeInstance is ready.
        awaitMain {
            holder = sdk.preloadController.getPreloadedWebView("vm1")
            holder != null
        }
        assertEquals("vm1", holder!!.viewModelIdentifier)
        // A second get returns null, because the holder is handed out once.
        assertNull(sdk.preloadController.getPreloadedWebView("vm1"))
        // The script receives exactly one nativePreloadDidRemove, naming vm1.
        assertEquals("vm1", sdk.received("nativePreloadDidRemove").single().getString("viewModelIdentifier"))
    }
}
