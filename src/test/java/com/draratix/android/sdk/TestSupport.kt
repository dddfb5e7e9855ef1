/*
 * Test helpers drive the SDK under Robolectric, where work posted to the main looper runs only
 * when the test thread idles that looper. awaitMain does that idling, and onMain and startSdk both
 * rely on it to wait for main-dispatcher work. A loopback HTTP server serves media and collects
 * error posts. received reads back the controller script's records by evaluating JavaScript in the
 * SDK's engine.
 */
package com.draratix.android.sdk

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The ad server's media and error endpoint, served on loopback for the tests and the example.
 * `/media/NAME` serves [files] (404 when absent), `/slow/NAME` the same a kilobyte each 100 ms,
 * and posts to `/errors` land in [errors].
 */
class LoopbackServer : AutoCloseable {
    val files = ConcurrentHashMap<String, ByteArray>()
    val requests = ConcurrentHashMap<String, Int>()
    val errors = LinkedBlockingQueue<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            // Every path is counted, including /errors and misses, so tests can assert how often
            // something was fetched.
            requests.merge(path, 1, Int::plus)
            // Only the last segment is looked up, so /media/a and /slow/a serve the same entry.
            val body = files[path.substringAfterLast('/')]
            when {
                path == "/errors" -> {
                    errors.add(exchange.requestBody.readBytes().decodeToString())
                    exchange.sendResponseHeaders(200, -1)
                }
                body == null -> exchange.sendResponseHeaders(404, -1)
                else -> runCatching {
                    exchange.sendResponseHeaders(200, body.size.toLong())
                    // A 2500-byte body goes out as chunks of 1024, 1024 and 452 bytes, each
                    // flushed; under /slow/ that takes 300 ms.
                    body.asList().chunked(1024).forEach {
                        if (path.startsWith("/slow/")) Thread.sleep(100)
                        exchange.responseBody.write(it.toByteArray())
                        exchange.responseBody.flush()
                    }
                }
            }
            exchange.close()
        }
        // A cached pool lets a slow download run alongside other requests.
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    /**
     * Port 0 at creation picked a free port, which is read back here.
     */
    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    override fun close() = server.stop(0)
}

/** Runs the main looper until [condition] holds (a throw counts as not yet), failing after ten seconds. */
fun awaitMain(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!runCatching(condition).getOrDefault(false)) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** Runs [block] on the main dispatcher, as the SDK's calls come, and waits for its result. */
@OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
fun <T> onMain(block: suspend () -> T): T {
    val result = CoroutineScope(Dispatchers.Main).async { block() }
    awaitMain { result.isCompleted }
    // If block threw, getCompleted rethrows that exception here.
    return result.getCompleted()
}

/** Starts the SDK as an app does, with the ad server's stand-in script, and waits until it is up. */
fun startSdk(server: LoopbackServer): DraraTixPreload =
    DraraTixPreload(RuntimeEnvironment.getApplication(), File("stubs/ad-server/controller.js").readText(), server.url("/errors"))
        .also { sdk -> awaitMain { sdk.started.isCompleted } }

/** What the controller script received, oldest first, with the name [call]. */
fun DraraTixPreload.received(call: String): List<JSONObject> {
    val all = JSONArray(jsEngine.evaluateJavascript("JSON.stringify(received)"))
    return (0 until all.length()).map { all.getJSONObject(it) }.filter { it.getString("call") == call }
}
