/*
 * Home screen for a logged-in student: it loads switch states and the band line from Prefs, asks
 * for missing permissions and fills the plan, identity and team views from the Api.bind response.
 * onResume and onPause start and stop a five-second loop that asks Api.pendingCall whether a
 * teacher is calling and shows an answer dialog when a room comes back. The SOS button and
 * answering an incoming call both open CallActivity with a room name and the role "student". The
 * polling and pollInFlight flags together make sure that only one poll chain runs at a time.
 */
package com.pelnonor.student

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.pelnonor.student.databinding.ActivityMainBinding
import com.pelnonor.student.net.Api

/**
 * 学员首页：几大区域全在这——我的计划(从后台拉)、相机/蓝牙/通知权限、
 * "呼叫老师"SOS、大字号和镜像开关。每 5 秒轮询一次"有没有老师来电"。
 */
class MainActivity : BaseActivity() {

    private lateinit var b: ActivityMainBinding
    private val handler = Handler(Looper.getMainLooper())
    /**
     * When false, a running poll stops rescheduling itself after its current response.
     */
    private var polling = false
    /**
     * True from sending a pendingCall request until its callback runs, so startPolling does not
     * post a second task while a response is still due.
     */
    private var pollInFlight = false

    // 首页需要申请的全部权限，蓝牙相关权限按系统版本区分。
    private val perms = buildList {
        add(Manifest.permission.CAMERA)
        add(Manifest.permission.RECORD_AUDIO)
        // On API 31 and above, Bluetooth needs scan and connect permissions; older versions use
        // fine location instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            add(Manifest.permission.BLUETOOTH_SCAN)
            add(Manifest.permission.BLUETOOTH_CONNECT)
        } else add(Manifest.permission.ACCESS_FINE_LOCATION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
    }.toTypedArray()

    /**
     * This is a field initializer, so the launcher is registered before the activity starts, as
     * the result API requires; only a camera denial changes the screen.
     */
    private val permLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { res ->
        if (res[Manifest.permission.CAMERA] != true) {
            b.tvBand.text = "未授权相机：仍可跟练，但不会录像、也看不到自己的画面"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)

        // 未登录时直接回到登录页。
        if (Prefs.userId == 0) {
            // The return stops the rest of onCreate from binding listeners or starting requests
            // for a user who is not logged in.
            startActivity(Intent(this, LoginActivity::class.java)); finish(); return
        }

        b.tvHello.text = "${Prefs.userName}，你好"
        // Switch states are set before their listeners are attached, so these initial values do
        // not write Prefs or trigger recreate().
        b.swLargeFont.isChecked = Prefs.fontScale > 1f
        b.swMirror.isChecked = Prefs.mirror
        b.swFakeHr.isChecked = Prefs.fakeHr
        updateBandText()

        // ——开关联动——
        b.swLargeFont.setOnCheckedChangeListener { _, on ->
            Prefs.fontScale = if (on) 1.3f else 1.0f; recreate()
        }
        b.swMirror.setOnCheckedChangeListener { _, on -> Prefs.mirror = on }
        b.swFakeHr.setOnCheckedChangeListener { _, on -> Prefs.fakeHr = on; updateBandText() }

        b.btnStartPractice.setOnClickListener {
            startActivity(Intent(this, PracticeActivity::class.java))
        }
        b.btnCall.setOnClickListener { startCall() }
        // Clearing userId alone is enough to log out, because onCreate sends any user with id 0 to
        // LoginActivity.
        b.btnLogout.setOnClickListener {
            Prefs.userId = 0
            startActivity(Intent(this, LoginActivity::class.java)); finish()
        }

        // 进首页就申请还没授予的权限。
        askPermissions()
        refresh()
    }

    override fun onResume() {
        super.onResume()
        startPolling()
        refresh()     // 回到首页时刷新一下状态
    }

    override fun onPause() {
        super.onPause()
        stopPolling()
    }

    private fun askPermissions() {
        // Only permissions not yet granted are requested; if all are granted, no dialog is
        // launched.
        val need = perms.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
        if (need.isNotEmpty()) permLauncher.launch(need.toTypedArray())
    }

    private fun updateBandText() {
        val mac = Prefs.bandMac
        // Demo mode takes priority over a bound band: with fakeHr on, the MAC is not shown even
        // when one is stored.
        b.tvBand.text = when {
            Prefs.fakeHr -> "心率来源：演示模式（假数据，不用于真实预警）"
            mac.isBlank() -> "手环：未绑定（请联系老师登记手环）"
            else -> "手环：$mac（标准心率广播，约 1.7 秒一条）"
        }
    }

    // 拉后台，刷新计划/身份/老师信息。
    private fun refresh() {
        Api.bind(Prefs.phone) { res ->
            if (!res.ok) return@bind
            val j = res.json()
            val u = j.optJSONObject("user") ?: return@bind
            // Each field falls back to the current Prefs value, so a reply without "name" keeps
            // the stored name.
            Prefs.userId = u.optInt("id", Prefs.userId)
            Prefs.userName = u.optString("name", Prefs.userName)
            Prefs.bandMac = u.optString("band_mac", Prefs.bandMac)

            val isVip = u.optString("identity") == "vip"
            b.tvIdentity.text = if (isVip) "老师关注中" else "自主练习"

            // Up to two lines are built, one for each non-blank instructor or assistant name.
            val team = buildList {
                u.optString("instructor").takeIf { it.isNotBlank() }?.let { add("$it（指导老师）") }
                u.optString("assistant").takeIf { it.isNotBlank() }?.let { add("$it（日常带练）") }
            }
            b.tvTeam.text = if (team.isEmpty()) "暂未分配指导老师" else team.joinToString("\n")

            val plan = j.optJSONObject("plan")
            val pl = j.optJSONArray("playlist")
            val total = pl?.length() ?: 0
            // A plan counts only with a non-empty playlist; a plan object with zero videos still
            // shows "no plan" and disables the start button.
            if (plan == null || total == 0) {
                b.tvPlanTitle.text = "还没有练习计划"
                b.tvPlanDesc.text = "请联系你的指导老师为你制定。"
                b.tvPlanNote.visibility = View.GONE
                b.btnStartPractice.isEnabled = false
            } else {
                b.tvPlanTitle.text = "我的练习计划 v${plan.optInt("version")}"
                b.tvPlanDesc.text = "共 $total 段视频，点下面按钮开始"
                val note = plan.optString("note")
                if (note.isNotBlank()) { b.tvPlanNote.text = note; b.tvPlanNote.visibility = View.VISIBLE }
                else b.tvPlanNote.visibility = View.GONE
                b.btnStartPractice.isEnabled = true
            }
            // Redrawn because bandMac may have changed above.
            updateBandText()
        }
    }

    // ——老师呼叫——
    private fun startCall() {
        // Disabling the button prevents duplicate SOS requests; the callback re-enables it whether
        // the request succeeds or fails.
        b.btnCall.isEnabled = false
        b.btnCall.text = "正在呼叫…"
        Api.callSos(Prefs.userId) { res ->
            b.btnCall.isEnabled = true
            b.btnCall.text = "呼叫老师"
            if (!res.ok) {
                AlertDialog.Builder(this)
                    .setTitle("呼叫失败")
                    .setMessage("${res.errorText()}\n\n可直接拨打电话联系老师。")
                    .setPositiveButton("知道了", null).show()
                return@callSos
            }
            // If the reply has no room, openCall returns without starting a call.
            val room = res.json().optString("room")
            openCall(room, "student")
        }
    }

    private fun openCall(room: String, role: String) {
        if (room.isBlank()) return
        startActivity(Intent(this, CallActivity::class.java)
            .putExtra("room", room)
            .putExtra("role", role))
    }

    // ——来电轮询：有老师来电时弹接听框——
    private inner class PollTask : Runnable {
        override fun run() {
            if (!polling) return
            // Set before the request and cleared in its callback, so startPolling can tell whether
            // a response is still pending.
            pollInFlight = true
            Api.pendingCall(Prefs.userId) { res ->
                pollInFlight = false
                if (res.ok) {
                    val j = res.json()
                    val room = j.optString("room")
                    if (room.isNotBlank()) {
                        stopPolling()   // 弹窗期间先不循环，点接听或忽略后再继续
                        // Falls back to "老师" when caller_name is missing.
                        val who = j.optString("caller_name", "老师")
                        // The dialog cannot be cancelled, so polling resumes only through "忽略";
                        // "接听" opens the call, and onResume restarts polling on return.
                        AlertDialog.Builder(this@MainActivity)
                            .setTitle("$who 来电")
                            .setMessage("想看看你现在的情况")
                            .setCancelable(false)
                            .setPositiveButton("接听") { _, _ -> openCall(room, "student") }
                            .setNegativeButton("忽略") { _, _ -> startPolling() }
                            .show()
                    }
                }
                // The next poll is scheduled five seconds after the response, whether or not it
                // succeeded, and only if stopPolling has not run in the meantime.
                if (polling) handler.postDelayed(this@PollTask, 5000L)
            }
        }
    }
    private val pollTask = PollTask()
    /**
     * onResume calls this every time, so the guard stops a second chain of the same task; a request
     * still in flight carries the chain on when its response arrives.
     */
    private fun startPolling() { if (polling) return; polling = true; if (!pollInFlight) handler.post(pollTask) }
    /**
     * This removes only a queued run; a request already sent still invokes its callback, which
     * sees polling as false and does not reschedule.
     */
    private fun stopPolling() { polling = false; handler.removeCallbacks(pollTask) }

    /**
     * Clears every pending post on this handler, including a queued poll.
     */
    override fun onDestroy() { super.onDestroy(); handler.removeCallbacksAndMessages(null) }
}
