/*
 * Runs one guided practice session from start to finish. onCreate wires the controls and asks the
 * server for a session. The camera, heart-rate source and first video start only when that call
 * succeeds, so a failed start leaves a screen whose only exit is going home. index walks the
 * playlist and later decides whether the session is sent as completed or aborted. Frames are
 * analysed on one background thread that reads the volatile phase, while views change only on the
 * main thread. Every exit goes through askRpe, then finishSession, then goHome.
 */
package com.pelnonor.student

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import com.pelnonor.student.ble.HeartRateService
import com.pelnonor.student.databinding.ActivityPracticeBinding
import com.pelnonor.student.net.Api
import com.pelnonor.student.vision.MotionWatcher
import java.util.concurrent.Executors
import kotlin.random.Random
import org.json.JSONArray

/**
 * 跟练页：开一次练习会话，按播放列表逐段播放标准视频并上报阶段；
 * 前置摄像头画面交给 MotionWatcher 看跌倒/无动作；手环心率显示并上报；
 * 结束时请学员打 RPE（1–10，可跳过），再结束会话回首页。
 */
class PracticeActivity : BaseActivity() {

    private lateinit var b: ActivityPracticeBinding
    private val handler = Handler(Looper.getMainLooper())
    private val watcher = MotionWatcher()
    /**
     * A single thread, so analyze calls never overlap and lastFeed and the watcher are touched by
     * one thread at a time.
     */
    private val analysisExecutor = Executors.newSingleThreadExecutor()
    private var sessionId = 0
    private var playlist: List<Api.PlanItem> = emptyList()
    /**
     * Starts at -1 so the first playNext shows item 0; after the last video it equals
     * playlist.size, which finishSession reads as completed.
     */
    private var index = -1
    private var hrHigh = 0
    private var mirror = false
    private var hrReceiver: BroadcastReceiver? = null

    // 分析线程读取：当前这段的阶段，和上一次喂给 MotionWatcher 的时间（按它默认的 10 帧/秒取帧）
    @Volatile private var phase = "action"
    private var lastFeed = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityPracticeBinding.inflate(layoutInflater)
        setContentView(b.root)

        mirror = Prefs.mirror
        applyMirror()
        b.btnEnd.setOnClickListener { askRpe() }
        b.btnPlay.setOnClickListener { togglePlay() }
        b.btnBack5.setOnClickListener { b.videoStd.seekTo(maxOf(0, b.videoStd.currentPosition - 5000)) }
        b.btnMirror.setOnClickListener { mirror = !mirror; Prefs.mirror = mirror; applyMirror() }
        b.videoStd.setOnCompletionListener { playNext() }
        b.tvStatus.text = "正在开始练习…"

        // The callback updates views directly, so it must arrive on the main thread; sessionId
        // stays 0 unless this call succeeds.
        Api.startSession(Prefs.userId, Prefs.mirror, Prefs.bandMac.isNotBlank()) { res ->
            if (!res.ok) { b.tvStatus.text = "无法开始练习：${res.errorText()}"; return@startSession }
            val session = Api.parseSession(res)
            sessionId = session.sessionId
            playlist = session.playlist
            // optInt gives 0 when hr_high is missing, and a 0 threshold never triggers the
            // high-heart-rate banner.
            hrHigh = session.thresholds.optInt("hr_high")
            if (playlist.isEmpty()) { b.tvStatus.text = "播放列表为空，请联系老师"; return@startSession }
            startCamera()
            startHeartRate()
            playNext()
        }
    }

    // ——播放列表——
    private fun playNext() {
        index++
        if (index >= playlist.size) { askRpe(); return }
        val item = playlist[index]
        // Set before reporting and playing, so frames from this segment are judged with its kind;
        // MotionWatcher reports motionless only in the action phase.
        phase = item.kind
        val tip = if (item.tip.isNotBlank()) "\n${item.tip}" else ""
        b.tvStep.text = "${item.name} · ${item.variant}  第 ${item.round}/${item.totalRounds} 遍  ${item.amplitudeLabel}$tip"
        b.tvStatus.text = "第 ${index + 1}/${playlist.size} 段"
        Api.reportPhase(sessionId, item.kind)
        b.videoStd.setVideoURI(Uri.parse(item.url))
        b.videoStd.start()
        b.btnPlay.text = "暂停"
    }

    private fun togglePlay() {
        if (b.videoStd.isPlaying) { b.videoStd.pause(); b.btnPlay.text = "继续" }
        else { b.videoStd.start(); b.btnPlay.text = "暂停" }
    }

    // ——相机 + 动作监测——
    private fun startCamera() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            b.tvCamHint.text = "未授权相机：不做动作监测，可继续跟练"; return
        }
        val future = ProcessCameraProvider.getInstance(this)
        future.addListener({
            val provider = runCatching { future.get() }.getOrNull()
            val front = CameraSelector.DEFAULT_FRONT_CAMERA
            if (provider == null || !runCatching { provider.hasCamera(front) }.getOrDefault(false)) {
                b.tvCamHint.text = "没有可用的前置摄像头：不做动作监测，可继续跟练"; return@addListener
            }
            val preview = Preview.Builder().build()
            preview.setSurfaceProvider(b.preview.surfaceProvider)
            val analysis = ImageAnalysis.Builder().build()
            analysis.setAnalyzer(analysisExecutor) { img -> analyze(img) }
            // Binding to this activity's lifecycle lets CameraX stop the camera with it; a failure
            // leaves practice running without motion checks.
            runCatching { provider.bindToLifecycle(this, front, preview, analysis) }
                .onFailure { b.tvCamHint.text = "相机打开失败：${it.message}" }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun applyMirror() { b.preview.scaleX = if (mirror) -1f else 1f }

    private fun analyze(img: ImageProxy) = img.use {
        val now = SystemClock.elapsedRealtime()
        // Drops frames that arrive within 100 ms of the last one fed: of frames at 0, 60 and 110
        // ms, only the first and the last are fed.
        if (now - lastFeed < 100) return@use
        lastFeed = now
        val plane = it.planes[0]
        // Bytes are copied because the ImageProxy closes when use returns; rowStride is passed
        // since rows may be wider than the image.
        val y = ByteArray(plane.buffer.remaining()).also { a -> plane.buffer.get(a) }
        val events = watcher.feed(y, it.width, it.height, plane.rowStride, phase)
        if (events.length() > 0) runOnUiThread { onMotion(events) }
    }

    private fun onMotion(events: JSONArray) {
        Api.reportMotion(sessionId, events)
        // Only the note of the last event in the batch is shown, though all events are reported.
        showBanner(events.getJSONObject(events.length() - 1).optString("note"))
    }

    private fun showBanner(text: String) {
        b.tvBanner.text = text
        b.tvBanner.visibility = View.VISIBLE
    }

    // ——心率——
    private val fakeHrTask = object : Runnable {
        override fun run() {
            // 演示数据只显示、从不上报
            b.tvHr.text = "♥ ${Random.nextInt(72, 96)}（演示）"
            handler.postDelayed(this, 1700L)
        }
    }

    private fun startHeartRate() {
        // Demo mode reposts itself every 1.7 s until onDestroy clears the handler, and never
        // registers a receiver or starts the band service.
        if (Prefs.fakeHr) { handler.post(fakeHrTask); return }
        val mac = Prefs.bandMac
        if (mac.isBlank()) { b.tvHr.text = "未绑定手环"; return }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                if (!i.getBooleanExtra("connected", false)) { b.tvHr.text = "手环未连接"; return }
                val bpm = i.getIntExtra("bpm", 0)
                b.tvHr.text = "♥ $bpm"
                Api.reportVital(sessionId, bpm.toFloat())
                // Warns only when a threshold is set and bpm reaches it: with 130, bpm 131 and 130
                // warn but 129 does not; with 0 nothing warns.
                if (hrHigh in 1..bpm) showBanner("心率 $bpm 偏高，请放慢动作、注意休息")
            }
        }
        hrReceiver = receiver
        // Registered before the service starts so its first broadcasts have a listener; not
        // exported, so only this app's broadcasts arrive.
        ContextCompat.registerReceiver(this, receiver, IntentFilter(HeartRateService.ACTION_HR),
            ContextCompat.RECEIVER_NOT_EXPORTED)
        HeartRateService.start(this, mac)
    }

    // ——结束——
    private fun askRpe() {
        // Without a session there is nothing to finish or rate, so the failed-start screen goes
        // straight home.
        if (sessionId == 0) { goHome(); return }
        b.videoStd.pause()
        AlertDialog.Builder(this)
            .setTitle("这次练习累不累？（1 很轻松 … 10 非常吃力）")
            .setItems((1..10).map { "$it" }.toTypedArray()) { _, which -> finishSession(which + 1) }
            .setNegativeButton("跳过") { _, _ -> finishSession(null) }
            .setCancelable(false)
            .show()
    }

    private fun finishSession(rpe: Int?) {
        // Ending before the last video has finished sends aborted; a skipped rating sends null.
        Api.finishSession(sessionId, if (index >= playlist.size) "completed" else "aborted", rpe)
        goHome()
    }

    private fun goHome() {
        startActivity(Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        finish()
    }

    @Deprecated("Android 13+ 用 OnBackInvokedCallback，这里保留返回键兜底")
    @Suppress("DEPRECATION")
    override fun onBackPressed() { askRpe() }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
        // hrReceiver is set only on the band path, so the service is stopped only when this
        // activity started it.
        hrReceiver?.let { unregisterReceiver(it); HeartRateService.stop(this) }
        analysisExecutor.shutdown()
    }
}
