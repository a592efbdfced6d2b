/*
 * Checks Api's request headers, how error text is picked and what an unreachable server returns.
 */
package com.pelnonor.student.net

import com.pelnonor.student.Backend
import com.pelnonor.student.Prefs
import com.pelnonor.student.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    @Test fun incomingCallsForStaffSendTheToken() {
        val backend = Backend()
        backend.answer("/api/call/incoming/3", """{"calls":[{"room":"sos-1","user_id":7,"user_name":"李华"}]}""")
        Prefs.server = backend.url
        Prefs.token = "staff-3"
        var resp: Api.Resp? = null
        Api.incomingCall(3) { resp = it }
        waitFor { resp != null }
        assertEquals("sos-1", resp!!.json().getJSONArray("calls").getJSONObject(0).getString("room"))
        // The stored token travels in the X-App-Token header.
        assertEquals("staff-3", backend.take("/api/call/incoming/3").getHeader("X-App-Token"))
        backend.close()
    }

    @Test fun errorsReadDetailThenErrorThenCode() {
        // errorText prefers detail, then error, and falls back to the status code when the body is
        // not JSON.
        assertEquals("d", Api.Resp(false, 404, """{"detail":"d"}""").errorText())
        assertEquals("e", Api.Resp(false, 500, """{"error":"e"}""").errorText())
        assertEquals("502", Api.Resp(false, 502, "<html>").errorText())
        val backend = Backend()
        Prefs.server = backend.url
        // Closing the server first makes the blocking get fail to connect, which comes back as ok
        // false with code -1 rather than an exception.
        backend.close()
        val unreachable = Api.get("/api/app/bind")
        assertFalse(unreachable.ok)
        assertEquals(-1, unreachable.code)
    }
}
