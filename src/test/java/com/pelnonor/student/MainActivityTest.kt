/*
 * Covers the home screen against a fake backend: plan refresh on resume, the settings switches and
 * logout, calling a teacher, answering a teacher's call and pending-call polling. Server replies
 * land on the main looper, so results are awaited with waitFor or startedActivity.
 */
package com.pelnonor.student

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.google.android.material.switchmaterial.SwitchMaterial
import java.time.Duration
import java.util.concurrent.TimeUnit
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val backend = Backend()

    @After fun tearDown() = backend.close()

    private fun home(): MainActivity = homeController().get()

    private fun homeController(): ActivityController<MainActivity> {
        // Prefs must be filled before setup, since creating the activity already decides between
        // home and login.
        loggedIn(backend)
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * With no user in Prefs, the home screen opens login and finishes itself.
     */
    @Test fun withoutUserGoesToLogin() {
        Prefs.server = backend.url
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        startedActivity(activity, LoginActivity::class.java)
        assertTrue(activity.isFinishing)
    }

    @Test fun refreshFillsPlanAndEnablesPracticeOnlyWithPlaylist() {
        // Identity vip, a named instructor and a blank assistant: the test expects vip shown as
        // teacher attention and the blank assistant left out of the team line.
        backend.answer("/api/app/bind", """{"user":$USER,"plan":{"version":3,"note":"慢一点"},"playlist":[$ITEM]}""")
        val controller = homeController()
        val activity = controller.get()
        waitFor { text(activity, R.id.tvPlanTitle) == "我的练习计划 v3" }
        assertEquals("李华，你好", text(activity, R.id.tvHello))
        assertEquals("老师关注中", text(activity, R.id.tvIdentity))
        assertEquals("王老师（指导老师）", text(activity, R.id.tvTeam))
        assertEquals("共 1 段视频，点下面按钮开始", text(activity, R.id.tvPlanDesc))
        assertEquals("慢一点", text(activity, R.id.tvPlanNote))
        assertTrue(activity.findViewById<View>(R.id.btnStartPractice).isEnabled)

        backend.answer("/api/app/bind", """{"user":$USER,"plan":{"version":4,"note":""},"playlist":[]}""")
        // Pausing and resuming fetches the plan again; the empty playlist must disable the
        // practice button, and the blank note must hide its line.
        controller.pause().resume()
        waitFor { text(activity, R.id.tvPlanTitle) == "还没有练习计划" }
        assertFalse(activity.findViewById<View>(R.id.btnStartPractice).isEnabled)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvPlanNote).visibility)
    }

    @Test fun switchesAndLogout() {
        val activity = home()
        activity.findViewById<SwitchMaterial>(R.id.swFakeHr).performClick()
        assertTrue(Prefs.fakeHr)
        assertTrue(text(activity, R.id.tvBand).startsWith("心率来源：演示模式"))
        activity.findViewById<SwitchMaterial>(R.id.swMirror).performClick()
        assertTrue(Prefs.mirror)
        // Large font stores a 1.3 scale and recreates the activity; after the looper idles, the
        // old one is destroyed and a single new one is resumed with that scale and the switch
        // still on.
        activity.findViewById<SwitchMaterial>(R.id.swLargeFont).performClick()
        assertEquals(1.3f, Prefs.fontScale)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isDestroyed)
        val again = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single()
        assertEquals(1.3f, again.resources.configuration.fontScale)
        assertTrue((again as MainActivity).findViewById<SwitchMaterial>(R.id.swLargeFont).isChecked)

        // Logout clears the user id and opens login.
        again.findViewById<View>(R.id.btnLogout).performClick()
        assertEquals(0, Prefs.userId)
        startedActivity(again, LoginActivity::class.java)
    }

    @Test fun callTeacherOpensTheCallWithTheRoom() {
        backend.answer("/api/call/sos", """{"room":"sos-1"}""")
        val activity = home()
        activity.findViewById<View>(R.id.btnCall).performClick()
        // The SOS request's body carries the user id, and the room from the reply is passed to the
        // call screen.
        assertEquals(7, JSONObject(backend.take("/api/call/sos").body.readUtf8()).getInt("user_id"))
        val call = startedActivity(activity, CallActivity::class.java)
        assertEquals("sos-1", call.getStringExtra("room"))
    }

    @Test fun failedCallShowsTheDialog() {
        // A 409 with a detail: the failure dialog's message starts with that detail, and the call
        // button is usable again.
        backend.answer("/api/call/sos", """{"detail":"暂未分配指导老师"}""", 409)
        val activity = home()
        activity.findViewById<View>(R.id.btnCall).performClick()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("呼叫失败", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.startsWith("暂未分配指导老师"))
        assertTrue(activity.findViewById<View>(R.id.btnCall).isEnabled)
    }

    @Test fun incomingCallIsAnswered() {
        // The pending-call poll for user 7 returns a room and a caller, which must raise a dialog
        // titled with the caller's name; its positive button opens that room.
        backend.answer("/api/call/state/pending/7", """{"room":"inv-9","caller_name":"王老师"}""")
        val activity = home()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("王老师 来电", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("inv-9", startedActivity(activity, CallActivity::class.java).getStringExtra("room"))
    }

    @Test fun pauseAndResumeDuringAPollKeepOnePollingChain() {
        // Each poll's reply is held 1 s, so pause and resume happen while the first poll is still
        // in flight.
        backend.answer("/api/call/state/pending/7", "{}", delayMs = 1000)
        homeController().pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        // Real sleep, since the server's delay runs on real time, not the looper's virtual clock;
        // the idles then run the reply callback and 5 s of scheduled polling.
        Thread.sleep(1500)
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // Draining the server counts every pending-call poll sent; exactly 2 means the pause and
        // resume left a single polling chain rather than two.
        val polls = generateSequence { backend.server.takeRequest(1, TimeUnit.SECONDS) }
            .count { it.path!!.startsWith("/api/call/state/pending/7") }
        assertEquals(2, polls)
    }
}
