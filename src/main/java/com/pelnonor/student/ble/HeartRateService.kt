/*
 * Runs a foreground service that holds a BLE GATT connection to one heart-rate band, subscribes to
 * its heart-rate measurement notifications and rebroadcasts each valid reading inside the app.
 * onStartCommand stores the MAC, enters the foreground and calls connect(), which opens a GATT
 * client. The callback discovers services, enables notifications and hands incoming bytes to
 * parse(), which sends ACTION_HR with a bpm value and connected=true. A connectGatt failure or a
 * disconnect goes through scheduleRetry(), which posts connect() on a main-thread handler after a
 * growing delay. Every failure path broadcasts bpm 0 with connected=false and rewrites the single
 * ongoing notification.
 */
package com.pelnonor.student.ble

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.util.UUID

/**
 * 蓝牙心率采集前台服务。
 *
 * 以持久通知保持运行，连接指定 MAC 的心率手环，订阅标准心率特征，
 * 解析后以广播 ACTION_HR 发出；断连后按递增间隔重试。
 */
class HeartRateService : Service() {

    companion object {
        const val ACTION_HR = "com.pelnonor.student.HR"      // 实时心率广播
        const val ACTION_STOP = "com.pelnonor.student.HR_STOP" // 停止采集服务
        const val EXTRA_MAC = "mac"

        private const val CHANNEL = "hr_collect"
        private const val NOTI_ID = 1001
        private const val TAG = "HRService"
        /**
         * With the 5-second step in scheduleRetry, the delays run 5, 10, 15, 20 and 25 s, which is
         * 75 s in total, before retries stop.
         */
        private const val MAX_RETRY = 5

        // 标准蓝牙心率服务（BLE Heart Rate Profile）
        private val HR_SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")
        private val HR_MEASURE = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb")
        private val CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /** 启动后台采集服务（前台通知）；mac 为已绑定手环地址。 */
        fun start(ctx: Context, mac: String) {
            val i = Intent(ctx, HeartRateService::class.java).putExtra(EXTRA_MAC, mac)
            // startForegroundService obliges the service to call startForeground soon.
            // onStartCommand does that before its early returns, except on the stop path.
            ContextCompat.startForegroundService(ctx, i)
        }

        /** 停止后台采集服务。 */
        fun stop(ctx: Context) {
            // Any exception from stopService is dropped, so stop() never throws to its caller.
            runCatching { ctx.stopService(Intent(ctx, HeartRateService::class.java)) }
        }
    }

    /**
     * Retry runnables run on the main thread. disconnect() cancels them all through this handler.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var gatt: BluetoothGatt? = null
    private var mac: String = ""
    private var connected = false
    /**
     * Counts consecutive reconnect attempts. scheduleRetry increments it, and only STATE_CONNECTED
     * sets it back to 0.
     */
    private var retry = 0

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Returns START_NOT_STICKY on this path so the system does not recreate the service after
        // stopSelf.
        if (intent?.action == ACTION_STOP) {
            disconnect()
            stopForegroundCompat()
            stopSelf()
            return START_NOT_STICKY
        }
        // Upper-cases the MAC because getRemoteDevice only accepts upper-case hex. After a
        // START_STICKY restart the intent is null, so mac becomes empty and the unbound branch
        // below runs.
        mac = intent?.getStringExtra(EXTRA_MAC)?.uppercase() ?: ""
        // Enters the foreground before validating the MAC so that the startForegroundService
        // obligation is met even when no band is bound.
        startForegroundCompat()
        if (mac.isBlank()) {
            push("未绑定手环，心率采集未启动")
            broadcast(0, false)
            return START_STICKY
        }
        connect()
        return START_STICKY
    }

    // ---------- 通知 / 前台 ----------

    private fun createChannel() {
        // Notification channels exist only from API 26; older versions ignore the channel id in
        // the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NotificationManager::class.java)
            if (nm.getNotificationChannel(CHANNEL) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(CHANNEL, "心率采集", NotificationManager.IMPORTANCE_LOW)
                )
            }
        }
    }

    /**
     * Every status update rebuilds the whole notification. setOngoing keeps the user from swiping
     * it away while collection runs.
     */
    private fun buildNotification(text: String): Notification =
        NotificationCompat.Builder(this, CHANNEL)
            .setContentTitle("八段锦 · 正在采集心率")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_menu_compass)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

    private fun startForegroundCompat() {
        val n = buildNotification("正在连接手环…")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTI_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        } else {
            startForeground(NOTI_ID, n)
        }
    }

    private fun stopForegroundCompat() {
        // STOP_FOREGROUND_REMOVE also takes the notification down.
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    private fun push(text: String) {
        // Reuses NOTI_ID, so each call replaces the foreground notification's text instead of
        // adding a new notification.
        val nm = getSystemService(NotificationManager::class.java)
        nm.notify(NOTI_ID, buildNotification(text))
    }

    // ---------- BLE ----------

    private fun connect() {
        val bm = getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
        val adapter = bm.adapter
        // The checks below return without calling scheduleRetry, so the service stays idle until
        // it is started again.
        if (adapter == null || !adapter.isEnabled) {
            push("蓝牙未打开，心率采集暂停")
            broadcast(0, false)
            return
        }
        if (!hasConnectPermission()) {
            push("缺少蓝牙权限，无法连接手环")
            broadcast(0, false)
            return
        }
        // getRemoteDevice throws on a malformed address; runCatching turns that into null.
        val device: BluetoothDevice? = runCatching { adapter.getRemoteDevice(mac) }.getOrNull()
        if (device == null) {
            push("手环地址无效：$mac")
            broadcast(0, false)
            return
        }
        // A repeated start closes the client it already holds before opening another.
        gatt?.close()
        // A thrown connectGatt, for example a SecurityException, is logged and sent to the backoff
        // path.
        runCatching {
            // autoConnect=true：由系统在设备可用时自动连接
            gatt = device.connectGatt(this, true, callback, BluetoothDevice.TRANSPORT_LE)
        }.onFailure {
            Log.w(TAG, "connectGatt 失败", it)
            scheduleRetry()
        }
    }

    private fun scheduleRetry() {
        // Once the cap is reached nothing more is posted. Because retry is only reset on a
        // successful connection, connect() is not called again by this path.
        if (retry >= MAX_RETRY) {
            push("多次重连失败，请检查手环是否被其它 App 占用")
            return
        }
        retry++
        val delay = retry * 5_000L
        handler.postDelayed({ push("正在重连手环（第 $retry 次）…"); connect() }, delay)
    }

    private fun disconnect() {
        // A null token removes every pending callback and message, including queued reconnects.
        handler.removeCallbacksAndMessages(null)
        runCatching {
            if (hasConnectPermission()) gatt?.close()
        }
        // State is cleared whether or not close() succeeded, and listeners receive bpm 0 with
        // connected=false.
        gatt = null
        connected = false
        broadcast(0, false)
    }

    private fun hasConnectPermission(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            /**
             * BLUETOOTH_CONNECT is a runtime permission from API 31; earlier versions are treated
             * as allowed.
             */
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) ==
                    PackageManager.PERMISSION_GRANTED
        else true

    private fun hasScanPermission(): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) ==
                PackageManager.PERMISSION_GRANTED
    else ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    // Resetting the counter makes the next disconnect start its backoff at 5 s
                    // again.
                    retry = 0
                    connected = true
                    push("手环已连接，正在订阅心率…")
                    // getService in onServicesDiscovered only finds services after this discovery
                    // completes.
                    runCatching { g.discoverServices() }
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    connected = false
                    broadcast(0, false)
                    // The old client is closed and dropped; the retry builds a fresh one through
                    // connect().
                    runCatching { g.close() }
                    gatt = null
                    push("手环断连，准备重连…")
                    scheduleRetry()
                }
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            // Null when the band lacks either the service or the characteristic.
            val ch = g.getService(HR_SERVICE)?.getCharacteristic(HR_MEASURE)
            if (ch == null) {
                // Returns without a retry, so the service stays connected but receives no data.
                push("这台设备没有标准心率服务（0x180D），无法采集")
                return
            }
            runCatching {
                // setCharacteristicNotification only enables local delivery. Writing
                // ENABLE_NOTIFICATION_VALUE to the descriptor is what makes the band start
                // sending.
                g.setCharacteristicNotification(ch, true)
                ch.descriptors?.forEach { d ->
                    if (d.uuid == CCCD) {
                        d.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        g.writeDescriptor(d)
                    }
                }
                // Shown as soon as writeDescriptor is called, without checking its return value or
                // waiting for a write callback.
                push("已订阅心率广播")
            }.onFailure { Log.w(TAG, "订阅心率失败", it); push("订阅心率失败：${it.message}") }
        }

        // API 33 and later pass the bytes directly in value.
        override fun onCharacteristicChanged(
            g: BluetoothGatt,
            ch: BluetoothGattCharacteristic,
            value: ByteArray,
        ) {
            if (ch.uuid == HR_MEASURE) parse(value)
        }

        @Deprecated("兼容 API 32 及以下")
        override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic) {
            if (ch.uuid == HR_MEASURE) ch.value?.let { parse(it) }
        }
    }

    /** 解析蓝牙心率标准包：字节0=标志位，bit0=1 时心率为 2 字节（低字节在前）。 */
    private fun parse(v: ByteArray) {
        // A packet needs at least the flags byte and one value byte.
        if (v.size < 2) return
        val flags = v[0].toInt() and 0xFF
        // Flags 0x01 with bytes [0x01, 0x48, 0x00] give 0x0048 = 72. Flags 0x00 with [0x00, 0x48]
        // also give 72.
        val bpm = if (flags and 0x01 != 0) {
            if (v.size < 3) return
            ((v[2].toInt() and 0xFF) shl 8) or (v[1].toInt() and 0xFF)
        } else v[1].toInt() and 0xFF
        // Readings outside 25..250, such as 0, are dropped silently, with no broadcast and no
        // notification change.
        if (bpm in 25..250) {
            broadcast(bpm, true)
            push("当前心率 ${bpm} bpm")
        }
    }

    private fun broadcast(bpm: Int, ok: Boolean) {
        // setPackage restricts delivery to receivers inside this app.
        val i = Intent(ACTION_HR).setPackage(packageName)
        i.putExtra("bpm", bpm)
        i.putExtra("connected", ok)
        sendBroadcast(i)
    }

    override fun onDestroy() {
        // Disconnecting here cancels pending retries and closes the client so neither outlives the
        // service.
        disconnect()
        super.onDestroy()
    }
}
