/*
 * Test helpers shared by the activity and network tests: a local fake backend, a main-looper pump
 * with a 5 s limit, a finder for started activities, and a preset logged-in user with matching
 * JSON fixtures.
 */
package com.pelnonor.student

import android.app.Activity
import android.content.Intent
import android.os.Looper
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertNotNull
import org.robolectric.Shadows.shadowOf

/** The app's backend for a test: a local HTTP server answering by path prefix and keeping what was sent. */
class Backend : Dispatcher() {
    /**
     * Concurrent because the server's threads call dispatch while the test thread may still be
     * adding answers.
     */
    private val answers = java.util.concurrent.ConcurrentHashMap<String, MockResponse>()
    /**
     * Port 0 lets the system pick a free port on the loopback address.
     */
    val server = MockWebServer().also { it.dispatcher = this; it.start(InetAddress.getByName("127.0.0.1"), 0) }
    /** With a trailing '/', as a user may type it. */
    val url: String get() = server.url("/").toString()

    fun answer(path: String, body: String, code: Int = 200, delayMs: Long = 0) {
        answers[path] = MockResponse().setResponseCode(code).setBody(body).setHeadersDelay(delayMs, TimeUnit.MILLISECONDS)
    }

    /**
     * The longest matching prefix wins: with answers for /api/session/5 and /api/session/start, a
     * request to /api/session/5/vitals gets the first. Unanswered paths get 404 with a detail
     * body.
     */
    override fun dispatch(request: RecordedRequest): MockResponse =
        answers.entries.filter { request.path!!.startsWith(it.key) }.maxByOrNull { it.key.length }?.value
            ?: MockResponse().setResponseCode(404).setBody("""{"detail":"no such path"}""")

    /** The next request whose path starts with [path], skipping others (such as the home page's polling). */
    fun take(path: String): RecordedRequest {
        while (true) {
            // Requests that don't match are consumed, so a later take cannot see them; null after
            // 5 s fails the assertion.
            val r = server.takeRequest(5, TimeUnit.SECONDS)
            assertNotNull("no request to $path", r)
            if (r!!.path!!.startsWith(path)) return r
        }
    }

    fun close() = server.shutdown()
}

/** Runs the main looper until [done] holds: Api answers on its pool, then posts to the main thread. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!done()) {
        // Fails with timed out once 5 s of real time pass, so a missing reply fails the test
        // instead of hanging it.
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Waits until [activity] starts [cls] and returns that intent, passing others (such as the permission request). */
fun startedActivity(activity: Activity, cls: Class<*>): Intent {
    var found: Intent? = null
    waitFor {
        // nextStartedActivity pops one intent per call and returns null when none are left, which
        // ends the sequence.
        found = generateSequence { shadowOf(activity).nextStartedActivity }
            .firstOrNull { it.component?.className == cls.name }
        found != null
    }
    return found!!
}

/** A logged-in user 7 whose server is [backend]. */
fun loggedIn(backend: Backend) {
    Prefs.server = backend.url
    Prefs.userId = 7
    Prefs.userName = "李华"
    Prefs.phone = "13800000001"
    Prefs.token = "t7"
}

const val USER = """{"id":7,"name":"李华","token":"t7","band_mac":"","identity":"vip","instructor":"王老师","assistant":""}"""
const val ITEM = """{"movement_code":"m1","movement_name":"两手托天","variant":"坐姿","url":"/v/m1.mp4","round":1,
    "total_rounds":2,"amplitude_label":"小幅","tip":"肩膀放松","kind":"action"}"""
