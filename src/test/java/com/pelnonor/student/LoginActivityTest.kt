/*
 * Drives the login screen against a fake backend: it types the server and phone, binds, then
 * checks what is stored in Prefs and where the app goes.
 */
package com.pelnonor.student

import android.view.View
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own server.
     */
    private val backend = Backend()

    @After fun tearDown() = backend.close()

    private fun login(phone: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<android.widget.EditText>(R.id.etServer).setText(backend.url)
        activity.findViewById<android.widget.EditText>(R.id.etPhone).setText(phone)
        return activity
    }

    @Test fun bindSavesTheUserAndOpensHome() {
        backend.answer("/api/app/bind", """{"user":{"id":7,"name":"李华","token":"t7","band_mac":"AA:BB"},"plan":null,"playlist":[]}""")
        // Surrounding spaces are trimmed, leaving 5 characters, which is too short for the bind
        // button to enable.
        val activity = login(" 12345 ")
        val btnBind = activity.findViewById<View>(R.id.btnBind)
        assertFalse("5 characters after trim", btnBind.isEnabled)
        activity.findViewById<android.widget.EditText>(R.id.etPhone).setText("13800000001")
        assertTrue(btnBind.isEnabled)
        btnBind.performClick()

        val sent = backend.take("/api/app/bind")
        // The bind request's JSON body carries the phone as typed.
        assertEquals("13800000001", JSONObject(sent.body.readUtf8()).getString("phone"))
        // The home screen opens only after the reply arrives, so the looper is pumped until the
        // start is recorded.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(7, Prefs.userId)
        assertEquals("t7", Prefs.token)
        assertEquals("AA:BB", Prefs.bandMac)
        // The server is stored exactly as entered, trailing slash included.
        assertEquals(backend.url, Prefs.server)
    }

    @Test fun failedBindShowsTheDetailAndStoresNothing() {
        // A 404 with a detail: the test expects that text shown, Prefs left at their defaults and
        // the button usable again for a retry.
        backend.answer("/api/app/bind", """{"detail":"手机号未登记"}""", 404)
        val activity = login("13800000009")
        activity.findViewById<View>(R.id.btnBind).performClick()
        val tvError = activity.findViewById<android.widget.TextView>(R.id.tvError)
        waitFor { tvError.visibility == View.VISIBLE }
        assertEquals("手机号未登记", tvError.text.toString())
        assertEquals(0, Prefs.userId)
        assertEquals("", Prefs.token)
        assertTrue(activity.findViewById<View>(R.id.btnBind).isEnabled)
    }
}
