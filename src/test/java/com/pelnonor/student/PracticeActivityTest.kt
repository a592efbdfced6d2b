/*
 * Runs the practice screen against a fake backend: the full path from the home button through one
 * video to the RPE rating, a failed start, the band heart-rate path, and the demo path without
 * camera or band. The shared session reply gives session 5, the one-item ITEM playlist and a 130
 * bpm threshold.
 */
package com.pelnonor.student

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import androidx.camera.lifecycle.ProcessCameraProvider
import com.pelnonor.student.ble.HeartRateService
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PracticeActivityTest {
    private val backend = Backend()
    private val session = """{"session_id":5,"playlist":[$ITEM],"thresholds":{"hr_high":130}}"""

    @After fun tearDown() = backend.close()

    /**
     * Opens practice directly, without going through the home screen.
     */
    private fun practice() = Robolectric.buildActivity(PracticeActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), PracticeActivity::class.java))

    @Test fun sessionPlaysThePlaylistAndFinishesWithRpe() {
        backend.answer("/api/app/bind", """{"user":$USER,"plan":{"version":3},"playlist":[$ITEM]}""")
        backend.answer("/api/session/start", session)
        backend.answer("/api/session/5", """{"ok":true}""")
        loggedIn(backend)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { home.findViewById<View>(R.id.btnStartPractice).isEnabled }
        home.findViewById<View>(R.id.btnStartPractice).performClick()
        // Robolectric only records started activities, so the test builds practice from the intent
        // home produced.
        val activity = Robolectric.buildActivity(PracticeActivity::class.java,
            startedActivity(home, PracticeActivity::class.java)).setup().get()

        assertEquals(7, JSONObject(backend.take("/api/session/start").body.readUtf8()).getInt("user_id"))
        val video = shadowOf(activity.findViewById<VideoView>(R.id.videoStd))
        waitFor { video.videoURIString != null }
        // The item's relative url is expected joined to the server address with a single slash.
        assertEquals(backend.url + "v/m1.mp4", video.videoURIString)
        assertEquals("两手托天 · 坐姿  第 1/2 遍  小幅\n肩膀放松", activity.findViewById<TextView>(R.id.tvStep).text.toString())
        // The phase goes in the query string as the item's kind.
        assertEquals("/api/session/5/phase?phase=action", backend.take("/api/session/5/phase").path)

        // Completing the only video runs past the playlist's end, so the RPE dialog opens;
        // position 6 is rating 7.
        video.onCompletionListener.onCompletion(null)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.listView.performItemClick(null, 6, 6)
        // The finish call goes to the bare session path and, since every video played, reports
        // completed.
        val end = backend.take("/api/session/5")
        assertEquals("/api/session/5", end.path)
        val body = JSONObject(end.body.readUtf8())
        assertEquals("completed", body.getString("status"))
        assertEquals(7, body.getInt("rpe"))
        startedActivity(activity, MainActivity::class.java)
    }

    @Test fun failedStartShowsTheErrorAndEndLeaves() {
        // A 503 whose detail must show in the status line.
        backend.answer("/api/session/start", """{"detail":"服务器忙"}""", 503)
        loggedIn(backend)
        val activity = practice().setup().get()
        val status = activity.findViewById<TextView>(R.id.tvStatus)
        waitFor { status.text.contains("服务器忙") }
        // With no session started, End skips the rating dialog and goes straight home.
        activity.findViewById<View>(R.id.btnEnd).performClick()
        startedActivity(activity, MainActivity::class.java)
    }

    @Test fun bandHeartRateIsShownReportedAndWarned() {
        backend.answer("/api/session/start", session)
        backend.answer("/api/session/5", """{"ok":true}""")
        loggedIn(backend)
        // A bound band makes practice start the heart-rate service with that address instead of
        // the demo.
        Prefs.bandMac = "AA:BB:CC:DD:EE:01"
        val controller = practice().setup()
        val activity = controller.get()
        val app = RuntimeEnvironment.getApplication()
        waitFor { shadowOf(app).peekNextStartedService() != null }
        assertEquals("AA:BB:CC:DD:EE:01", shadowOf(app).nextStartedService.getStringExtra(HeartRateService.EXTRA_MAC))

        fun hr(bpm: Int, connected: Boolean) = activity.sendBroadcast(Intent(HeartRateService.ACTION_HR)
            .setPackage(activity.packageName).putExtra("bpm", bpm).putExtra("connected", connected))
        val tvHr = activity.findViewById<TextView>(R.id.tvHr)
        // Broadcasts shaped like the service's: disconnected shows a notice, and 131 against the
        // 130 threshold is shown, sent as vitals value 131.0, and raises the high-rate banner.
        hr(0, false)
        waitFor { tvHr.text == "手环未连接" }
        hr(131, true)
        waitFor { tvHr.text == "♥ 131" }
        assertEquals(131.0, JSONObject(backend.take("/api/session/5/vitals").body.readUtf8()).getDouble("value"), 0.0)
        assertTrue(activity.findViewById<TextView>(R.id.tvBanner).text.contains("偏高"))

        // Destroying the activity stops the service it started.
        controller.destroy()
        assertEquals(HeartRateService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test fun withoutCameraOrBandPracticeGoesOnWithDemoHeartRate() {
        backend.answer("/api/session/start", session)
        backend.answer("/api/session/5", """{"ok":true}""")
        loggedIn(backend)
        Prefs.fakeHr = true
        val app = RuntimeEnvironment.getApplication()
        // Camera permission is granted, yet the test environment offers no front camera, so only
        // the hint shows.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val activity = practice().setup().get()
        val hint = activity.findViewById<TextView>(R.id.tvCamHint)
        // Each check advances the virtual clock by 100 ms so the camera provider's listener gets
        // to run.
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); hint.text.isNotEmpty() }
        assertEquals("没有可用的前置摄像头：不做动作监测，可继续跟练", hint.text.toString())
        assertTrue(activity.findViewById<TextView>(R.id.tvHr).text.endsWith("（演示）"))
        // 3400 ms covers two demo ticks of 1700 ms; none of them may reach the server, while the
        // phase report must.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3400))
        val paths = generateSequence { backend.server.takeRequest(200, TimeUnit.MILLISECONDS) }.map { it.path!! }.toList()
        assertTrue(paths.toString(), paths.none { it.endsWith("/vitals") } && paths.any { it.contains("/phase") })
        // Shuts down the process camera provider obtained during the test.
        ProcessCameraProvider.getInstance(app).get().shutdownAsync()
    }
}
