/*
 * Checks the call screen: the page it loads carries the server, room and token, hanging up waits
 * before going home, and a blank room closes it at once.
 */
package com.pelnonor.student

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallActivityTest {
    private fun call(room: String?) = Robolectric.buildActivity(CallActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), CallActivity::class.java).putExtra("room", room)).setup().get()

    @Test fun pageIsFilledInAndHangupReturnsHome() {
        Prefs.server = "http://call-server.test/"
        Prefs.token = "tok-1"
        val activity = call("r 1'")
        val web = shadowOf(activity.findViewById<WebView>(R.id.webCall))
        val page = web.lastLoadDataWithBaseURL
        assertEquals("https://appassets.androidplatform.net/", page.baseUrl)
        assertTrue(page.data.contains("'http://call-server.test', ROOM = 'r\\u00201\\u0027', TOKEN = 'tok-1'"))
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, activity.findViewById<WebView>(R.id.webCall).settings.mixedContentMode)

        activity.findViewById<View>(R.id.btnClose).performClick()
        assertEquals("window.hangup && window.hangup()", web.lastEvaluatedJavascript)
        // The hangup script gets 600 ms: the page is still open at 599 ms and finishing at 600.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(599))
        assertFalse(activity.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertTrue(activity.isFinishing)
        startedActivity(activity, MainActivity::class.java)
    }

    @Test fun blankRoomClosesThePage() {
        // A single space counts as blank, so the activity finishes during setup.
        assertTrue(call(" ").isFinishing)
    }
}
